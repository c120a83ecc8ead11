/*
 * Provides a launch configuration tab where the user chooses how events are routed: through a
 * provider URL or through an external configuration folder. Each of the two radio buttons enables
 * its own input. Widget listeners copy every edit into plain fields and ask the dialog to check
 * the tab again; isValid validates only the input of the selected option, and performApply writes
 * the fields to the three shared attributes. initializeFrom loads those attributes back into the
 * fields and widgets, so createControl must run before it. setEnabled can switch the whole tab
 * off, after which the tab always counts as valid.
 */
package com.zallador.events.generator.ui.launch;

import com.pcbsys.nirvana.client.nIllegalArgumentException;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.util.MessageDialogUtil;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CommonRoutingTab extends AbstractLaunchConfigurationTab {

    private static final Logger log = LoggerFactory.getInstance();

    /**
     * These texts are resolved once when the class loads; getName, the provider label and the URL
     * validation message reuse them.
     */
    public static final String ROUTING_TAB_NAME = Messages.getMessage("DEVDEGM1080");
    private static final String PROVIDER_URL_FIELD_NAME = Messages.getMessage("DEVDEGM1091");

    private Button radioUmService;
    private Text umProviderUrlText;
    private Button radioExtConfig;
    private Text extConfigPathText;
    private Button browseButton;

    /**
     * These fields mirror the widget state; listeners and initializeFrom keep them current, and
     * performApply and isValid read only the fields, not the widgets.
     */
    private boolean useExternalConfig;
    private String extConfigPath;
    private String umProviderUrl;
    /**
     * Becomes false after setEnabled(false); while it is false, toggleRoutingButtons does nothing
     * and isValid accepts any input.
     */
    private boolean routingTabEnabled = true;

    /** Controls widget creation */
    @Override
    public void createControl(Composite parent) {
        // Compose structure
        /*
         *  - Group
         *  - L Label
         *  - L Radio Button for the UM service
         *  - L L Label for the provider URL
         *  - L L Text
         *  - L Radio Button for the external configuration
         *  - L L Label for the configuration location
         *  - L L Text + Browse Button
         */

        final int mainCols = 1;
        // Each radio button spans all four columns. The provider row uses an indent cell, a label
        // and a text spanning two cells. The folder row uses an indent cell, a label, a one-cell
        // text and the browse button.
        final int nestedCols = 4;

        // Main - contains Group
        Composite comp = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(mainCols).spacing(5, 5).margins(5, 5).applyTo(comp);
        setControl(comp);

        // Group
        Group group = new Group(comp, 768);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayoutFactory.fillDefaults().numColumns(mainCols).spacing(9, 9).margins(5, 5).applyTo(group);

        // Adds a three-pixel spacer above the routing label.
        addEmptyRow(group, 3, mainCols); // add empty space for nice visual
        WidgetUtil.createLabel(group, Messages.getMessage("DEVDEGM1089"), "com.zallador.events.generator.launch.generator.label.routing");

        // Nested - contains radio buttons
        Composite nestedRoutingContainer = new Composite(group, SWT.NONE);
        GridLayout nestedRoutingLayout = new GridLayout();
        nestedRoutingLayout.numColumns = nestedCols;
        nestedRoutingLayout.marginLeft = 20;
        nestedRoutingLayout.marginTop = 5;
        nestedRoutingContainer.setLayout(nestedRoutingLayout);
        nestedRoutingContainer.setLayoutData(WidgetUtil.multiCell(mainCols));

        // Radio Button UM
        String umServiceButtonName = Messages.getMessage("DEVDEGM1090");
        radioUmService = WidgetUtil.createRadioButton(nestedRoutingContainer, "", "com.zallador.events.generator.launch.generator.radio.umservice");
        // The width is measured while the button text is still empty, so it covers only the radio
        // indicator; the indent cells below use it to line the labels up under the button text.
        int widthOfRadioButton = radioUmService.computeSize(-1, -1).x;
        radioUmService.setText(umServiceButtonName);
        radioUmService.setLayoutData(WidgetUtil.multiCell(nestedRoutingLayout.numColumns));
        radioUmService.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Selection events also reach a radio button that is being deselected, so only the
                // newly selected button updates the state.
                if (radioUmService.getSelection()) {
                    useExternalConfig = false;
                    toggleRoutingButtons();
                    updateLaunchConfigurationDialog();
                }
            }
        });

        // Provider URL
        Control emptyCell = WidgetUtil.createEmptyCell(nestedRoutingContainer);
        GridData gd = new GridData();
        gd.widthHint = widthOfRadioButton;
        emptyCell.setLayoutData(gd);
        WidgetUtil.createLabel(nestedRoutingContainer, PROVIDER_URL_FIELD_NAME, "com.zallador.events.generator.launch.generator.label.providerurl");

        umProviderUrlText = WidgetUtil.createText(nestedRoutingContainer, SWT.BORDER | SWT.SINGLE, "com.zallador.events.generator.launch.generator.text.providerurl");
        gd = WidgetUtil.multiCell(2);
        gd.widthHint = WidgetUtil.computeFieldWidth(umProviderUrlText, 50);
        umProviderUrlText.setLayoutData(gd);
        umProviderUrlText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Every keystroke updates the field and triggers validation through the dialog.
                umProviderUrl = umProviderUrlText.getText();
                updateLaunchConfigurationDialog();
            }
        });

        addEmptyRow(nestedRoutingContainer, 5, nestedRoutingLayout.numColumns);

        // Radio Button Ext Conf
        radioExtConfig = WidgetUtil.createRadioButton(nestedRoutingContainer, Messages.getMessage("DEVDEGM1092"),
                "com.zallador.events.generator.launch.generator.radio.extconfig");
        radioExtConfig.setLayoutData(WidgetUtil.multiCell(nestedRoutingLayout.numColumns));
        radioExtConfig.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if(radioExtConfig.getSelection()) {
                    useExternalConfig = true;
                    toggleRoutingButtons();
                    updateLaunchConfigurationDialog();
                }
            }
        });

        // Path to Ext Conf
        emptyCell = WidgetUtil.createEmptyCell(nestedRoutingContainer);
        gd = new GridData();
        gd.widthHint = widthOfRadioButton;
        emptyCell.setLayoutData(gd);
        WidgetUtil.createLabel(nestedRoutingContainer, Messages.getMessage("DEVDEGM1093"), "com.zallador.events.generator.launch.generator.label.extconfig");

        extConfigPathText = WidgetUtil.createText(nestedRoutingContainer, SWT.BORDER | SWT.SINGLE, "com.zallador.events.generator.launch.generator.text.extconfig");
        gd = WidgetUtil.multiCell(1);
        gd.widthHint = WidgetUtil.computeFieldWidth(extConfigPathText, 50);
        extConfigPathText.setLayoutData(gd);
        extConfigPathText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                extConfigPath = extConfigPathText.getText();
                updateLaunchConfigurationDialog();
            }
        });

        // Search File Button
        browseButton = WidgetUtil.createButton(nestedRoutingContainer, Messages.getMessage("DEVDEGM1094"), null, "com.zallador.events.generator.launch.generator.button.browse");
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
                dialog.setText(Messages.getMessage("DEVDEGM1157"));

                String selectedPath = dialog.open();
                // A cancelled dialog returns null and an empty path is ignored, so the stored path
                // stays unchanged. Setting the text also fires the modify listener above, which
                // stores the same value again.
                if(selectedPath != null && !selectedPath.isEmpty()) {
                    extConfigPath = selectedPath;
                    extConfigPathText.setText(extConfigPath);
                }
                // This is called in every case, so the dialog validates again even after a cancel.
                updateLaunchConfigurationDialog();
            }
        });
    }

    private void toggleRoutingButtons() {
        // While the tab is disabled this leaves every control off; otherwise only the inputs of
        // the selected radio button are enabled.
        if(routingTabEnabled) {
            umProviderUrlText.setEnabled(radioUmService.getSelection());
            extConfigPathText.setEnabled(radioExtConfig.getSelection());
            browseButton.setEnabled(radioExtConfig.getSelection());
        }
    }

    /**
     * Enabling turns on all five controls at once, whichever radio button is selected; the
     * per-option state returns with the next radio selection or initializeFrom.
     */
    public void setEnabled(boolean publishToDestination) {
        routingTabEnabled = publishToDestination;
        radioUmService.setEnabled(publishToDestination);
        radioExtConfig.setEnabled(publishToDestination);
        umProviderUrlText.setEnabled(publishToDestination);
        extConfigPathText.setEnabled(publishToDestination);
        browseButton.setEnabled(publishToDestination);
    }

    /**
     * Writes nothing, so a new configuration carries none of the routing attributes until
     * performApply stores them.
     */
    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    }

    /** Loads previously stored values, if any */
    @Override
    public void initializeFrom(ILaunchConfiguration configuration) {
        try {
            // Missing attributes fall back to no external folder, an empty path and the default
            // provider URL.
            useExternalConfig = configuration.getAttribute(AbstractLaunchConfig.ATTR_CONFIG_USE_EXTERNAL, false);
            extConfigPath = configuration.getAttribute(AbstractLaunchConfig.ATTR_CONFIG_EXT_LOCATION, "");
            umProviderUrl = configuration.getAttribute(AbstractLaunchConfig.ATTR_CONFIG_UM_PROVIDER, AbstractLaunchConfig.DEFAULT_UM_PROVIDER);

            // update UI with loaded values
            radioUmService.setSelection(!useExternalConfig);
            radioExtConfig.setSelection(useExternalConfig);
            // setText fires the modify listeners, which copy the same text back into the fields
            // and request dialog updates.
            umProviderUrlText.setText(umProviderUrl);
            extConfigPathText.setText(extConfigPath);
            // This runs after both radio selections are set, because it reads them to decide which
            // inputs to enable.
            toggleRoutingButtons();
        } catch (CoreException e) {
            log.error(Messages.getMessage("DEVDEGE0000"), e);
            MessageDialogUtil.openErrorWithDetails(radioUmService.getShell(), null, e);
        }
    }

    /** Save fields data to config */
    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        // All three attributes are written whether or not the tab is enabled, so values entered
        // before disabling are kept.
        if (configuration != null) {
            configuration.setAttribute(AbstractLaunchConfig.ATTR_CONFIG_USE_EXTERNAL, useExternalConfig);
            configuration.setAttribute(AbstractLaunchConfig.ATTR_CONFIG_EXT_LOCATION, extConfigPath);
            configuration.setAttribute(AbstractLaunchConfig.ATTR_CONFIG_UM_PROVIDER, umProviderUrl);
        }
    }

    @Override
    public String getName() {
        return ROUTING_TAB_NAME;
    }

    /**
     * Checks whether the routing settings of this tab are complete and valid.
     */
    @Override
    public boolean isValid(ILaunchConfiguration launchConfig) {
        // A disabled tab clears any earlier error and never blocks the launch.
        if(!routingTabEnabled) {
            setErrorMessage(null);
            return true;
        }

        // Only the selected option is checked; the other option's input may hold anything.
        String errorMessage = useExternalConfig ? validateConfigPath() : validateUmUrl();
        // Passing null when the check succeeds removes a message left from an earlier failed
        // check.
        setErrorMessage(errorMessage);
        
        if(errorMessage != null) {
            return false;
        }

        return true;
    }

    /**
     * Validates the path of the DigitalEventServices folder.
     * 
     * @return An error message in case of a validation error, null otherwise.
     */
    private String validateConfigPath() {
        // The checks run in order and the first failure is returned: a non-empty path, an existing
        // path, a DigitalEventServices subfolder, then configuration.json inside it. For a folder
        // x, all of x, x/DigitalEventServices and x/DigitalEventServices/configuration.json must
        // exist.
        if (extConfigPath == null || extConfigPath.isEmpty()) {
            return Messages.getMessage("DEVDEGM1095");
        }

        try {
            final Path configPath = Paths.get(extConfigPath);
            if(!configPath.toFile().exists()) {
                return Messages.getMessage("DEVDEGM1096");
            }
            
            final String desFolderName = "DigitalEventServices";
            Path desFolderPath = configPath.resolve(desFolderName);
            if(!desFolderPath.toFile().exists()) {
                return Messages.getMessage("DEVDEGM1097", desFolderName);
            }
            
            String configFileName = "configuration.json";
            
            if(!desFolderPath.resolve(configFileName).toFile().exists()) {
                return Messages.getMessage("DEVDEGM1098", configFileName);
            }
        } catch (InvalidPathException e) {
            // Paths.get throws this for strings the file system cannot represent as a path.
            return Messages.getMessage("DEVDEGM1099");
        }
        return null;
    }

    /** 
     * Validates the URL of the UM service.
     * 
     * @return An error message in case of a validation error, null otherwise.
     */
    private String validateUmUrl() {
        try {
            // The object is built only so its constructor checks the URL; the exception message is
            // shown to the user together with the field name.
            new nSessionAttributes(umProviderUrl);
        } catch (nIllegalArgumentException e) {
            return Messages.getMessage("DEVDEGM1100", PROVIDER_URL_FIELD_NAME, e.getMessage());
        }

        return null;
    }

    /** Create an empty row so that the following item will go to far down left (to wrap properly in any dialog width) */
    private void addEmptyRow(Composite parent, int height, int nrColumns) {
        // An empty label with a height hint that spans every column fills one whole row, which
        // pushes the next control to the start of a new row.
        Label label = new Label(parent, SWT.NONE);
        GridData gridData = new GridData();
        gridData.heightHint = height;
        gridData.horizontalSpan = nrColumns;
        label.setLayoutData(gridData);
    }
}
