/*
 * Builds the rate name field and three mutually exclusive settings groups (fixed, variation,
 * variation with trend), and turns every edit into a settings model that is checked at once. Each
 * text or radio change runs the matching validateAndCreate method. That method rebuilds
 * pageData.rateModel from the widgets of the selected group, runs the validator, and reports the
 * first error through Callbacks.updateStatus. Only when the check passes is
 * Callbacks.dialogChanged called. Only the selected group's inputs are enabled and turned into a
 * model. createControl must run before validate, and the owner reads the result through
 * getRateData.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.TrendSettings;
import com.zallador.events.generator.configuration.model.settings.VariationSettings;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationMessageReplacement;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.xnumber.XString;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.definition.SettingsType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.helper.MessageHelper;
import com.zallador.events.generator.ui.util.ResourceNameValidator;
import com.zallador.events.generator.ui.util.WidgetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Sub page for entering a rate name and its fixed, variative or trend settings.
 */
public class RateDefinitionSubPage {
    /**
     * The widgets are created in createControl and these fields are null until then, so validate
     * must not be called earlier.
     */
    private Text rateName;
    private Button radioFixed;
    private Button radioVariation;
    private Button radioVariationTrend;

    /**
     * The input of the fixed group, enabled only while radioFixed is selected.
     */
    private Text fixedRateText;

    /**
     * The inputs of the variation group, enabled only while radioVariation is selected.
     */
    private Text averageRateText;
    private Text deviationText;

    /**
     * The inputs of the trend group, enabled only while radioVariationTrend is selected.
     */
    private Text startText;
    private Text deviationTrendText;
    private Text trendText;

    /**
     * Implemented by the hosting page. updateStatus shows an error, and RateWizardPage treats null
     * as no error. dialogChanged asks the host to recheck the whole page. getOtherRateNames
     * supplies the names a new rate must not clash with.
     */
    public interface Callbacks {
        void dialogChanged();

        void updateStatus(String message);

        List<String> getOtherRateNames();
    }

    /**
     * Names the active settings group for toggleReadOnly, one value per radio button.
     */
    private enum RadioButton {
        FIXED, VARIARION, VARIARION_WITH_TREND
    }

    /**
     * Captions resolved once per instance. They serve as row labels and as the field names
     * substituted into validator messages.
     */
    private String fixedRateFieldName = Messages.getMessage("DEVDEGM1033");
    private String averageFieldName = Messages.getMessage("DEVDEGM1035");
    private String deviationFieldName = Messages.getMessage("DEVDEGM1036");
    private String startFieldName = Messages.getMessage("DEVDEGM1038");
    private String trendFieldName = Messages.getMessage("DEVDEGM1039");

    private Callbacks callback;
    /**
     * Shared with the owner through getRateData; the wizard reads rateName and rateModel from it
     * on finish, so it holds whatever the validation methods last wrote.
     */
    private RateDefinitionData pageData = new RateDefinitionData();

    // Set when the master wizard /editor accepts empty settings
    private boolean acceptEmptySettings = false;

    // True as soon as something is entered in a text widget
    private boolean settingsEdited = false;

    /**
     * Maps each validator field marker to the caption shown on screen; both deviation markers map
     * to the same deviation caption.
     */
    private Map<FieldMarker, String> fieldMarkerFieldnameMap = new HashMap<FieldMarker, String>();

    private StubMainValidator mainValidator = new StubMainValidator();
    /**
     * Ignores the rule and settings type and returns the caption for the marker; a marker not put
     * into the map yields null from HashMap.get.
     */
    private ValidationMessageReplacement replacement = new ValidationMessageReplacement() {
        @Override
        public String replace(FieldMarker replaceParameter, RuleType ruleType, SettingsType settingsType) {
            return fieldMarkerFieldnameMap.get(replaceParameter);
        }
    };

    /**
     * Constructor for RateDefinitionSubPage.
     */
    public RateDefinitionSubPage(Callbacks modificationListener) {
        callback = modificationListener;
        fieldMarkerFieldnameMap.put(FieldMarker.FIXED_VALUE, fixedRateFieldName);
        fieldMarkerFieldnameMap.put(FieldMarker.VARIATION_MEAN_VALUE, averageFieldName);
        fieldMarkerFieldnameMap.put(FieldMarker.VARIATION_DEVIATION, deviationFieldName);

        fieldMarkerFieldnameMap.put(FieldMarker.TREND_MEAN_VALUE, startFieldName);
        fieldMarkerFieldnameMap.put(FieldMarker.TREND_DEVIATION, deviationFieldName);
        fieldMarkerFieldnameMap.put(FieldMarker.TREND, trendFieldName);
    }

    /**
     * Returns the same mutable object on every call, so later edits show up in an instance
     * obtained earlier.
     */
    public RateDefinitionData getRateData() {
        return pageData;
    }

    /**
     * Lets a blank rate name pass while nothing has been typed; nothing in this class turns the
     * flag off again.
     */
    public void acceptEmptySettings() {
        acceptEmptySettings = true;
    }

    /**
     * Adds the name row directly to the caller's container, then a nested composite holding one
     * radio row per group, each followed by its label/text/hint rows. The fixed radio starts
     * selected, and the final toggleReadOnly call enables the matching rows.
     */
    public void createControl(Composite container) {

        Label rateNameLabel = WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1019"),
                "com.zallador.events.generator.genwizard.label.ratename");
        rateNameLabel.setLayoutData(WidgetUtil.multiCell(1));

        rateName = WidgetUtil.createText(container, SWT.SINGLE | SWT.BORDER,
                "com.zallador.events.generator.genwizard.text.ratename");
        rateName.setLayoutData(WidgetUtil.multiCell(GridData.FILL_HORIZONTAL, 1));
        rateName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The edited flag is set before validating, so the acceptEmptySettings shortcut
                // never applies on this path: clearing the name after typing sends an empty name
                // to the validator.
                settingsEdited = true;
                // On failure the error has already been reported through updateStatus, so the host
                // is not asked to recheck.
                if (!validateAndCreateRateName()) {
                    return;
                }
                callback.dialogChanged();
            }
        });

        Composite nestedContainer = new Composite(container, 0);
        GridLayout nestedlayout = new GridLayout();
        // Three columns: label, input and gray hint for input rows; radio rows pad the other two
        // cells with empty cells.
        nestedlayout.numColumns = 3;
        nestedContainer.setLayout(nestedlayout);
        nestedContainer.setLayoutData(WidgetUtil.multiCell(2));

        // fixed settings

        radioFixed = createRadioButtonRow(nestedContainer, Messages.getMessage("DEVDEGM1030"), true,
                "com.zallador.events.generator.ratewizard.radio.fixed");
        radioFixed.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                // A radio change does not set settingsEdited. Before any typing, the validation
                // below builds no model and just returns true.
                toggleReadOnly(RadioButton.FIXED);
                if (!validateAndCreateFixedSettings()) {
                    return;
                }
                callback.dialogChanged();
            }
        });

        fixedRateText = createInputRow(nestedContainer, fixedRateFieldName, Messages.getMessage("DEVDEGM1034"),
                "com.zallador.events.generator.ratewizard.label.fixed",
                "com.zallador.events.generator.ratewizard.text.fixed");
        fixedRateText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                settingsEdited = true;
                if (!validateAndCreateFixedSettings()) {
                    return;
                }
                callback.dialogChanged();
            }
        });

        // variative settings

        radioVariation = createRadioButtonRow(nestedContainer, Messages.getMessage("DEVDEGM1031"), false,
                "com.zallador.events.generator.ratewizard.radio.variation");
        radioVariation.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                toggleReadOnly(RadioButton.VARIARION);
                if (!validateAndCreateVariationSettings()) {
                    return;
                }
                callback.dialogChanged();
            }
        });

        averageRateText = createInputRow(nestedContainer, Messages.getMessage("DEVDEGM1035"),
                Messages.getMessage("DEVDEGM1034"), "com.zallador.events.generator.ratewizard.label.average",
                "com.zallador.events.generator.ratewizard.text.average");

        deviationText = createInputRow(nestedContainer, Messages.getMessage("DEVDEGM1036"),
                Messages.getMessage("DEVDEGM1034"), "com.zallador.events.generator.ratewizard.label.deviation1",
                "com.zallador.events.generator.ratewizard.text.deviation1");

        // One listener is shared by both variation inputs, so a change in either rebuilds the
        // whole VariationSettings from both fields.
        ModifyListener variationListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                settingsEdited = true;
                if (!validateAndCreateVariationSettings()) {
                    return;
                }
                callback.dialogChanged();
            }
        };
        averageRateText.addModifyListener(variationListener);
        deviationText.addModifyListener(variationListener);

        // variative settings with trend

        radioVariationTrend = createRadioButtonRow(nestedContainer, Messages.getMessage("DEVDEGM1032"), false,
                "com.zallador.events.generator.ratewizard.radio.vartrend");
        radioVariationTrend.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                toggleReadOnly(RadioButton.VARIARION_WITH_TREND);
                if (!validateAndCreateVariationTrendSettings()) {
                    return;
                }
                callback.dialogChanged();
            }
        });

        startText = createInputRow(nestedContainer, Messages.getMessage("DEVDEGM1038"),
                Messages.getMessage("DEVDEGM1034"), "com.zallador.events.generator.ratewizard.label.start",
                "com.zallador.events.generator.ratewizard.text.start");

        deviationTrendText = createInputRow(nestedContainer, Messages.getMessage("DEVDEGM1036"),
                Messages.getMessage("DEVDEGM1034"), "com.zallador.events.generator.ratewizard.label.deviation2",
                "com.zallador.events.generator.ratewizard.text.deviation2");

        trendText = createInputRow(nestedContainer, Messages.getMessage("DEVDEGM1039"),
                Messages.getMessage("DEVDEGM1034"), "com.zallador.events.generator.ratewizard.label.trend",
                "com.zallador.events.generator.ratewizard.text.trend");

        // Shared by the three trend inputs; any change rebuilds TrendSettings from all three
        // texts.
        ModifyListener variationTrendListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                settingsEdited = true;
                if (!validateAndCreateVariationTrendSettings()) {
                    return;
                }
                callback.dialogChanged();
            }
        };
        startText.addModifyListener(variationTrendListener);
        deviationTrendText.addModifyListener(variationTrendListener);
        trendText.addModifyListener(variationTrendListener);

        // turn off non-active rows
        toggleReadOnly(RadioButton.FIXED);
    }

    /**
     * Enables exactly the inputs of the given group and disables the rest. Disabled fields keep
     * their text, but it is ignored because only the selected group's method builds a model.
     */
    private void toggleReadOnly(RadioButton selectedButton) {
        fixedRateText.setEnabled(selectedButton == RadioButton.FIXED);

        averageRateText.setEnabled(selectedButton == RadioButton.VARIARION);
        deviationText.setEnabled(selectedButton == RadioButton.VARIARION);

        startText.setEnabled(selectedButton == RadioButton.VARIARION_WITH_TREND);
        deviationTrendText.setEnabled(selectedButton == RadioButton.VARIARION_WITH_TREND);
        trendText.setEnabled(selectedButton == RadioButton.VARIARION_WITH_TREND);
    }

    /**
     * Adds one row to the three-column container: a right-aligned label, a single-line
     * right-aligned text field and a gray hint. Returns the text field so the caller can attach
     * listeners.
     */
    private Text createInputRow(Composite container, String labelText, String hintText, String labelQftId,
            String textQftId) {
        Label label = WidgetUtil.createLabel(container, labelText, labelQftId);
        label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        Text inputField = WidgetUtil.createText(container,
                SWT.SINGLE | SWT.BORDER | SWT.RIGHT, textQftId);

        createHintLabel(container, hintText);
        return inputField;
    }

    private void createHintLabel(Composite container, String text) {
        Label rateLabelHint = WidgetUtil.createLabel(container, text, "");
        // The hint text is drawn in gray, RGB 105,105,105.
        Color myColor = new Color(container.getDisplay(), 105, 105, 105);
        rateLabelHint.setForeground(myColor);
    }

    /**
     * Puts the radio button in the first cell with a 10 pixel top indent and pads the row with two
     * empty cells, so the next input row starts in column one again.
     */
    private Button createRadioButtonRow(Composite container, String buttonText, boolean selected, String qftId) {
        Button button = WidgetUtil.createRadioButton(container, buttonText, qftId);
        GridData gd = new GridData();
        gd.verticalIndent = 10;
        button.setLayoutData(gd);
        button.setSelection(selected);

        // alignment
        WidgetUtil.createEmptyCell(container);
        WidgetUtil.createEmptyCell(container);
        return button;
    }

    /**
     * Does work only when the fixed radio is selected and something has been typed; otherwise it
     * returns true without touching pageData. The model is replaced before validation, so after a
     * failed check pageData.rateModel still holds the rejected input.
     */
    private boolean validateAndCreateFixedSettings() {
        if (radioFixed.getSelection() && settingsEdited) {
            // The fixed value is passed as raw text, while the other two groups wrap their fields
            // with XString.valueOf.
            pageData.rateModel = new FixedSettings<>(RuleType.RATE, rateName.getText(), fixedRateText.getText());

            ValidationResults results = new ValidationResults();
            mainValidator.validate(results, pageData.rateModel, replacement);
            // Only ERROR-severity problems block the page. The first one found is shown with its
            // prefix stripped; later problems and any of other severities are not reported.
            for (EventsGeneratorValidationException error : results.getProblems()) {
                if (error.getValidationSeverity().equals(EventsGeneratorValidationException.ValidationSeverity.ERROR)) {
                    callback.updateStatus(MessageHelper.stripPrefix(error.getMessage()));
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Same flow as the fixed case, building a VariationSettings from the average and deviation
     * texts. Messages about VARIATION_MEAN_VALUE come out with the average caption through the
     * replacement.
     */
    private boolean validateAndCreateVariationSettings() {
        if (radioVariation.getSelection() && settingsEdited) {
            pageData.rateModel = new VariationSettings<>(RuleType.RATE, rateName.getText(),
                    XString.valueOf(averageRateText.getText()), XString.valueOf(deviationText.getText()));

            ValidationResults results = new ValidationResults();
            mainValidator.validate(results, pageData.rateModel, replacement);
            for (EventsGeneratorValidationException error : results.getProblems()) {
                if (error.getValidationSeverity().equals(EventsGeneratorValidationException.ValidationSeverity.ERROR)) {
                    callback.updateStatus(MessageHelper.stripPrefix(error.getMessage()));
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Same flow for the trend group, building a TrendSettings from the start, deviation and trend
     * texts. A TREND_MEAN_VALUE problem is shown with the start caption.
     */
    private boolean validateAndCreateVariationTrendSettings() {
        if (radioVariationTrend.getSelection() && settingsEdited) {
            pageData.rateModel = new TrendSettings<>(RuleType.RATE, rateName.getText(),
                    XString.valueOf(startText.getText()), XString.valueOf(deviationTrendText.getText()),
                    XString.valueOf(trendText.getText()));

            ValidationResults results = new ValidationResults();
            mainValidator.validate(results, pageData.rateModel, replacement);
            for (EventsGeneratorValidationException error : results.getProblems()) {
                if (error.getValidationSeverity().equals(EventsGeneratorValidationException.ValidationSeverity.ERROR)) {
                    callback.updateStatus(MessageHelper.stripPrefix(error.getMessage()));
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Example: with acceptEmptySettings set, nothing typed and an empty name, it returns true at
     * once. After any typing, the same empty name goes to ResourceNameValidator. pageData.rateName
     * changes only on success, so a rejected name leaves the previous value in place.
     */
    private boolean validateAndCreateRateName() {
        String rateNameString = rateName.getText();

        if (acceptEmptySettings && !settingsEdited && rateNameString.isEmpty()) {
            return true;
        }

        // Built anew on each call, so the list of other rate names follows the currently chosen
        // project.
        ResourceNameValidator validator = new ResourceNameValidator(Messages.getMessage("DEVDEGM1019"),
                callback.getOtherRateNames());
        // A null result means the name is valid; any other value is the error text to show.
        String validationMessage = validator.isValid(rateNameString);
        if (validationMessage != null) {
            callback.updateStatus(validationMessage);
            return false;
        }
        pageData.rateName = rateNameString;
        return true;
    }

    /**
     * Checks the name first and stops at the first failure. Of the three settings methods, only
     * the one for the selected radio does any work; the other two return true. The host page calls
     * this on every dialogChanged, so it runs again after each successful edit.
     */
    public boolean validate() {
        if (!validateAndCreateRateName()) {
            return false;
        }
        if (!validateAndCreateFixedSettings()) {
            return false;
        }
        if (!validateAndCreateVariationSettings()) {
            return false;
        }
        if (!validateAndCreateVariationTrendSettings()) {
            return false;
        }
        return true;
    }
}
