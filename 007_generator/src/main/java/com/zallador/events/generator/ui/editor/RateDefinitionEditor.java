/*
 * Edits a single rate definition file whose rate is one of three kinds: fixed, variation (mean and
 * deviation), or variation with trend (start, deviation, trend). `init` deserializes the file into
 * a `Settings` object. `createPartControl` builds one radio button per kind, each followed by its
 * text fields, and `fillTextFields` copies the loaded setting into the matching group. After that,
 * every radio selection and every text edit goes through `validateAndCreate`. That method rebuilds
 * `rateSetting` from the selected group, validates it, marks the faulty fields through
 * `DecoratorManager` and sets the dirty flag. `doSave` writes `rateSetting` back as JSON and
 * refreshes the project so the workspace sees the new file contents.
 */
package com.zallador.events.generator.ui.editor;

import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.TrendSettings;
import com.zallador.events.generator.configuration.model.settings.VariationSettings;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.xnumber.XString;
import com.zallador.events.generator.configuration.serializer.json.stub.EventRatesConfigurationStubDeserializer;
import com.zallador.events.generator.configuration.serializer.json.stub.EventRatesConfigurationStubSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.decorator.DecoratorManager;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.helper.FieldNamesHelper;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class RateDefinitionEditor extends EditorPart {

    /**
     * Names the three rate kinds; `toggleReadOnly` uses it to decide which group of text fields is
     * enabled.
     */
    private enum RadioButton {
        FIXED, VARIARION, VARIARION_WITH_TREND
    }

    private static final Logger logger = LoggerFactory.getInstance();

    /**
     * Read by `isDirty` and changed only through `setDirty`, so each change fires a dirty-property
     * event.
     */
    private boolean dirty;

    private Text fixedRateText;
    private Text averageRateText;
    private Text deviationText;
    private Text startText;
    private Text deviationTrendText;
    private Text trendText;
    private Button radioVariation;
    private Button radioVariationTrend;
    /**
     * Holds the setting currently being edited; `validateAndCreate` replaces the whole object and
     * carries over only its name.
     */
    private Settings rateSetting;
    private Button radioFixed;

    /**
     * Maps each `FieldMarker` to its text field, so validation results can be shown on the field
     * they concern.
     */
    private DecoratorManager decoratorManager = new DecoratorManager();
    /**
     * `ratePath` is used for the java.io read and write, while `rateFileResource` supplies the tab
     * title and the project to refresh.
     */
    private IPath ratePath;
    private IFile rateFileResource;

    @Override
    public void doSave(IProgressMonitor monitor) {
        // The current `rateSetting` is written as it stands; this method does not check the last
        // validation results.
        try (FileOutputStream fileOutputStream = new FileOutputStream(ratePath.toFile());) {
            new EventRatesConfigurationStubSerializer().toJson(rateSetting, fileOutputStream);
            // Dirty is cleared only when the write succeeds; after an `IOException` the error is
            // logged and the editor stays dirty.
            setDirty(false);
        } catch (IOException e) {
            logger.error(Messages.getMessage("DEVDEGM1106"), e); //$NON-NLS-1$
        }

        // The refresh runs even if the write failed. It covers the whole project at infinite depth
        // because the file was written through java.io, bypassing the resource API.
        try {

            IProject project = rateFileResource.getProject();
            project.refreshLocal(IResource.DEPTH_INFINITE, monitor);

        } catch (CoreException e) {

            logger.error(Messages.getMessage("DEVDEGM1107"), e); //$NON-NLS-1$
        }

    }

    @Override
    public void doSaveAs() {

    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        rateFileResource = ((FileEditorInput) input).getFile();
        // `getPath` of a `FileEditorInput` is the file's location in the local file system, which
        // the streams below need.
        ratePath = ((FileEditorInput) input).getPath();

        File rateFile = ratePath.toFile();
        try (FileInputStream fis = new FileInputStream(rateFile)) {
            // The deserializer gets the type factory from `EventTypesHelper`; any exception
            // becomes a `PartInitException`, so the editor does not open.
            rateSetting = new EventRatesConfigurationStubDeserializer(EventTypesHelper.getTypeFactory()).fromJson(fis);
        } catch (Exception e) {
            throw new PartInitException(e.getMessage(), e);
        }

        setSite(site);
        setInput(input);
        setPartName(rateFileResource.getName());

    }

    private void fillTextFields() {

        // Only these three setting types are handled; any other type leaves every field empty and
        // no radio selected, with the FIXED enabling set earlier in `createPartControl`.
        if (rateSetting instanceof FixedSettings) {

            // The fixed value is cast to `String`, which matches `validateAndCreate` storing the
            // raw field text in `FixedSettings`.
            fixedRateText.setText((String) ((FixedSettings<?>) rateSetting).getValue());
            // `setText` above already fired the modify listener, but at that moment no radio was
            // selected, so `validateAndCreate` re-validated the loaded setting unchanged.
            radioFixed.setSelection(true);
            // A programmatic `setSelection` fires no selection event in SWT, so the radio listener
            // does not run and the fields must be enabled explicitly here.
            toggleReadOnly(RadioButton.FIXED);
        } else if (rateSetting instanceof VariationSettings) {

            averageRateText.setText(((VariationSettings<?>) rateSetting).getMeanValue().toString());
            deviationText.setText(((VariationSettings<?>) rateSetting).getDeviation().toString());
            radioVariation.setSelection(true);
            toggleReadOnly(RadioButton.VARIARION);
        } else if (rateSetting instanceof TrendSettings) {

            startText.setText(((TrendSettings<?>) rateSetting).getMeanValue().toString());
            deviationTrendText.setText(((TrendSettings<?>) rateSetting).getDeviation().toString());
            trendText.setText(((TrendSettings<?>) rateSetting).getTrend().toString());
            radioVariationTrend.setSelection(true);
            toggleReadOnly(RadioButton.VARIARION_WITH_TREND);
        }
    }

    @Override
    public boolean isDirty() {

        return this.dirty;

    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void createPartControl(Composite parent) {

        // Create a ScrolledComposite
        ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);

        // main composite
        Composite container = new Composite(scrolledComposite, SWT.NONE);
        scrolledComposite.setContent(container);

        // The two outer columns hold the name label and its value, and the nested group below
        // them.
        GridLayout layout = new GridLayout();
        layout.verticalSpacing = 9;
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = false;
        layout.horizontalSpacing = 9;
        layout.marginWidth = 9;
        layout.marginTop = 10;
        layout.marginLeft = 10;
        layout.marginRight = 10;
        layout.marginBottom = 10;
        container.setLayout(layout);

        WidgetUtil.createBoldLabel(container, Messages.getMessage("DEVDEGM1019"), "com.zallador.events.generator.rateeditor.label.name");
        WidgetUtil.createLabel(container, rateSetting.getName(), "com.zallador.events.generator.rateeditor.text.name");

        // nested container
        Composite nestedContainer = new Composite(container, SWT.NONE);
        // Each row in the nested group has three cells: label, text field and hint; radio rows
        // fill the last two cells with empty cells.
        GridLayout nestedlayout = new GridLayout(3, false);
        nestedlayout.horizontalSpacing = 10;
        nestedContainer.setLayout(nestedlayout);
        nestedContainer.setLayoutData(WidgetUtil.multiCell(2));

        // fixed value
        radioFixed = createRadioButtonRow(nestedContainer, Messages.getMessage("DEVDEGM1030"), "com.zallador.events.generator.rateeditor.radio.fixed");
        fixedRateText = createInputRow(nestedContainer, FieldNamesHelper.FIXED_RATE_FIELD_NAME, Messages.getMessage("DEVDEGM1034"),
                "com.zallador.events.generator.rateeditor.label.fixed", "com.zallador.events.generator.rateeditor.text.fixed");
        // Binding the decorator to `FieldMarker.FIXED_VALUE` makes validation errors for the fixed
        // value appear on this text field.
        decoratorManager.createDecorator(FieldMarker.FIXED_VALUE, fixedRateText);

        // variation
        radioVariation = createRadioButtonRow(nestedContainer, Messages.getMessage("DEVDEGM1031"), "com.zallador.events.generator.rateeditor.radio.variation");
        averageRateText = createInputRow(nestedContainer, FieldNamesHelper.AVERAGE_FIELD_NAME, Messages.getMessage("DEVDEGM1034"),
                "com.zallador.events.generator.rateeditor.label.average", "com.zallador.events.generator.rateeditor.text.average");
        deviationText = createInputRow(nestedContainer, FieldNamesHelper.DEVIATION_FIELD_NAME, Messages.getMessage("DEVDEGM1034"),
                "com.zallador.events.generator.rateeditor.label.deviation1", "com.zallador.events.generator.rateeditor.text.deviation1");
        decoratorManager.createDecorator(FieldMarker.VARIATION_MEAN_VALUE, averageRateText);
        decoratorManager.createDecorator(FieldMarker.VARIATION_DEVIATION, deviationText);

        // variation with trend
        radioVariationTrend = createRadioButtonRow(nestedContainer, Messages.getMessage("DEVDEGM1032"), "com.zallador.events.generator.rateeditor.radio.vartrend");
        startText = createInputRow(nestedContainer, FieldNamesHelper.START_FIELD_NAME, Messages.getMessage("DEVDEGM1034"),
                "com.zallador.events.generator.rateeditor.label.start", "com.zallador.events.generator.rateeditor.text.start");
        // The same deviation label is reused for the trend group; only the QFT ids tell the two
        // deviation fields apart.
        deviationTrendText = createInputRow(nestedContainer, FieldNamesHelper.DEVIATION_FIELD_NAME, Messages.getMessage("DEVDEGM1034"),
                "com.zallador.events.generator.rateeditor.label.deviation2", "com.zallador.events.generator.rateeditor.text.deviation2");
        trendText = createInputRow(nestedContainer, FieldNamesHelper.TREND_FIELD_NAME, Messages.getMessage("DEVDEGM1034"),
                "com.zallador.events.generator.rateeditor.label.trend", "com.zallador.events.generator.rateeditor.text.trend");
        decoratorManager.createDecorator(FieldMarker.TREND_MEAN_VALUE, startText);
        decoratorManager.createDecorator(FieldMarker.TREND_DEVIATION, deviationTrendText);
        decoratorManager.createDecorator(FieldMarker.TREND, trendText);

        // add and validate listeners
        radioFixed.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);

                toggleReadOnly(RadioButton.FIXED);

                // `validateAndCreate` does not look at which button fired; it rebuilds the setting
                // from whichever radio reports `getSelection()` true.
                validateAndCreate();
            }

        });

        fixedRateText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                validateAndCreate();
            }
        });

        radioVariation.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                toggleReadOnly(RadioButton.VARIARION);
                validateAndCreate();
            }

        });

        // One listener instance serves both variation fields, because each edit rebuilds the whole
        // setting anyway.
        ModifyListener variationListener = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {

                validateAndCreate();

            }
        };
        averageRateText.addModifyListener(variationListener);
        deviationText.addModifyListener(variationListener);
        radioVariationTrend.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                toggleReadOnly(RadioButton.VARIARION_WITH_TREND);
                validateAndCreate();
            }

        });

        ModifyListener variationTrendListener = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                validateAndCreate();
            }
        };
        startText.addModifyListener(variationTrendListener);
        deviationTrendText.addModifyListener(variationTrendListener);
        trendText.addModifyListener(variationTrendListener);

        // This gives every field a defined enabled state before filling, which remains in effect
        // if the loaded setting matches none of the three types.
        toggleReadOnly(RadioButton.FIXED);

        fillTextFields();

        // Filling the fields fires modify listeners, and each one calls `validateAndCreate`, which
        // sets dirty; this reset makes a freshly opened editor start clean.
        setDirty(false);

        // set the scrolled area
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        // The minimum size is the container's natural size, so scroll bars appear once the editor
        // area is smaller than the form.
        Point listSize = container.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        scrolledComposite.setMinSize(listSize);

    }

    @Override
    public void setFocus() {

    }

    /**
     * Fills one whole three-cell row: the radio button takes the first cell and two empty cells
     * complete the row, so the next input row starts in the first column.
     */
    private Button createRadioButtonRow(Composite container, String buttonText, String qftId) {
        Button button = new Button(container, SWT.RADIO);
        button.setText(buttonText);
        GridData gd = new GridData();
        gd.verticalIndent = 10;
        button.setLayoutData(gd);
        WidgetUtil.createEmptyCell(container);
        WidgetUtil.createEmptyCell(container);
        WidgetUtil.setQftId(button, qftId);

        return button;
    }

    private Text createInputRow(Composite container, String labelText, String hintText, String labelQftId, String textQftId) {
        Label label = WidgetUtil.createLabel(container, labelText, labelQftId);
        label.setLayoutData(new GridData(128));

        Text inputField = WidgetUtil.createText(container, SWT.SINGLE | SWT.BORDER | SWT.RIGHT, textQftId);

        // The width is 10 average characters and the height is one line of the field's font; for
        // example, an average width of 7 pixels gives a 70 pixel wide field.
        int columns = 10;
        GC gc = new GC(inputField);
        FontMetrics fm = gc.getFontMetrics();
        int width = columns * fm.getAverageCharWidth();
        int height = fm.getHeight();
        // The `GC` holds a native resource and is disposed as soon as the metrics have been read.
        gc.dispose();

        GridData gridData = new GridData(width, height);
        inputField.setLayoutData(gridData);

        createHintLabel(container, hintText);

        return inputField;
    }

    private void createHintLabel(Composite container, String text) {
        Label rateLabelHint = WidgetUtil.createLabel(container, text, "");
        // Hint labels are drawn in a fixed mid-grey so they stand apart from the black field
        // labels.
        Color myColor = new Color(container.getDisplay(), 105, 105, 105);
        rateLabelHint.setForeground(myColor);
    }

    /**
     * Enables only the input fields belonging to the selected rate kind.
     *
     * @param selectedButton
     */
    private void toggleReadOnly(RadioButton selectedButton) {
        // Each field is enabled only when its own kind is selected, so exactly one group is
        // editable at a time.
        this.fixedRateText.setEnabled(selectedButton == RadioButton.FIXED);
        this.averageRateText.setEnabled(selectedButton == RadioButton.VARIARION);
        this.deviationText.setEnabled(selectedButton == RadioButton.VARIARION);
        this.startText.setEnabled(selectedButton == RadioButton.VARIARION_WITH_TREND);
        this.deviationTrendText.setEnabled(selectedButton == RadioButton.VARIARION_WITH_TREND);
        this.trendText.setEnabled(selectedButton == RadioButton.VARIARION_WITH_TREND);

        // Focus moves to the first field of the newly enabled group.
        if (selectedButton == RadioButton.FIXED) {
            fixedRateText.setFocus();
        } else if (selectedButton == RadioButton.VARIARION) {
            averageRateText.setFocus();
        } else if (selectedButton == RadioButton.VARIARION_WITH_TREND) {
            startText.setFocus();
        }

    }

    private void validateAndCreate() {
        // Old markers are cleared first, so errors that are now fixed disappear before the new
        // results are marked.
        decoratorManager.resetDecorators();
        // The three radios share one parent, so SWT lets at most one be selected and at most one
        // branch runs; if none is selected, the existing setting is only re-validated.
        if (radioFixed.getSelection()) {
            // The name always comes from the previous setting, while the fixed rate is kept as
            // unparsed text.
            this.rateSetting = new FixedSettings<>(RuleType.RATE, rateSetting.getName(), fixedRateText.getText());
        }

        if (radioVariation.getSelection()) {
            this.rateSetting = new VariationSettings<XString>(RuleType.RATE, rateSetting.getName(), XString.valueOf(averageRateText.getText()),
                    XString.valueOf(deviationText.getText()));
        }

        if (radioVariationTrend.getSelection()) {
            this.rateSetting = new TrendSettings<XString>(RuleType.RATE, rateSetting.getName(), XString.valueOf(startText.getText()),
                    XString.valueOf(deviationTrendText.getText()), XString.valueOf(trendText.getText()));

        }

        // validate
        ValidationResults results = new ValidationResults();
        // All errors are collected into `results`; the replacer from `RATE_FIELD_NAMES_HELPER` is
        // passed along with the setting being checked.
        new StubMainValidator().validate(results, rateSetting, FieldNamesHelper.RATE_FIELD_NAMES_HELPER.getReplacer());

        // mark changes
        decoratorManager.markErrors(results);
        // Dirty is set on every call, even when validation found errors or the text ended up
        // unchanged.
        setDirty(true);

    }

    /**
     * Firing `PROP_DIRTY` makes the workbench read `isDirty` again and update the title marker and
     * Save enablement.
     */
    protected void setDirty(boolean value) {
        this.dirty = value;
        firePropertyChange(PROP_DIRTY);
    }

}
