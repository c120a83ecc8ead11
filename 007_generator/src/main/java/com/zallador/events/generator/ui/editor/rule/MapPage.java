/*
 * Builds the editor page for a map rule, where the user defines either one key/value rule pair
 * plus an entry count, or a list of key/value rule pairs shown in a table, and turns the chosen
 * form back into SimpleMapSettings or ComplexMapSettings. The constructor fills two row lists from
 * the incoming settings. createPartControl must run next to build the widgets, bind the table to
 * the list rows and wire the listeners. The count field, radio buttons and add/remove actions mark
 * the editor dirty and call validateAndCreateMapRuleSettings, which rebuilds ruleSettings from the
 * active mode's rows and stores the validation results that the table's label providers read for
 * tooltips and icons. The singleEnabled flag, flipped by the two radio buttons, decides which rows
 * are used and which widgets are enabled, while flags shared between listeners track Ctrl state,
 * table focus and which column Enter edits next.
 */
package com.zallador.events.generator.ui.editor.rule;

import com.zallador.events.generator.EventsGeneratorValidationException;
import com.zallador.events.generator.configuration.model.Pair;
import com.zallador.events.generator.configuration.model.RuleOrConstant;
import com.zallador.events.generator.configuration.model.RuleOrConstant.RuleDataType;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.datarule.stubs.ReferenceSettingsStub;
import com.zallador.events.generator.configuration.model.settings.ComplexMapSettings;
import com.zallador.events.generator.configuration.model.settings.FixedSettings;
import com.zallador.events.generator.configuration.model.settings.SimpleMapSettings;
import com.zallador.events.generator.configuration.model.validation.FieldMarker;
import com.zallador.events.generator.configuration.model.validation.StubMainValidator;
import com.zallador.events.generator.configuration.model.validation.ValidationContext;
import com.zallador.events.generator.configuration.model.validation.ValidationResults;
import com.zallador.events.generator.configuration.model.xnumber.XString;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.RuleDefinitionEditor;
import com.zallador.events.generator.ui.editor.helper.IconHelper;
import com.zallador.events.generator.ui.editor.map.MapData;
import com.zallador.events.generator.ui.editor.map.MapRow;
import com.zallador.events.generator.ui.editor.map.MapRow.MapEventType;
import com.zallador.events.generator.ui.editor.map.MapRowEditingSupport;
import com.zallador.events.generator.ui.editor.map.SelectionMarker;
import com.zallador.events.generator.ui.helper.FieldNamesHelper;
import com.zallador.events.generator.ui.helper.MessageHelper;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.type.MapDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.DeviceResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class MapPage extends AbstractRulePage {
    /**
     * Occurrence count taken from simple-map settings and shown in the count field when the
     * widgets are built; it stays the empty string when the page opens on complex-map settings.
     */
    private String elementCount = "";
    /**
     * Holds exactly one row after construction from either settings kind; element 0 backs the key
     * and value combos and is what single-mode validation reads.
     */
    private List<MapRow> simpleMapUiModel = new ArrayList<>();
    /**
     * One row per key/value pair, in rule order. The same list object is the table's input and is
     * handed to SelectionMarker, so rows are added and removed in place and the viewer refreshed,
     * never replaced by a new list.
     */
    private List<MapRow> complexMapUiModel = new ArrayList<>();
    /**
     * True selects single-map mode: combos and count field enabled, table and add button disabled,
     * and validation builds SimpleMapSettings; false selects the list mode and ComplexMapSettings.
     */
    private boolean singleEnabled = true;

    private Text entriesNumberText;
    private IProject project;
    private MapDescriptor mapDescriptor;
    private Button singleMapButton;

    private ComboViewer keyComboViewer;
    private ComboViewer valueComboViewer;
    private Button listMapButton;
    private TableViewer complexMapTableViewer;
    private Button removeButton;
    private Button addButton;
    /**
     * Created in createPartControl after the table exists; the selection, mouse and removal code
     * all call it, so none of them may run before that point.
     */
    private SelectionMarker selectionMarker;
    /**
     * False while the table has keyboard focus and true after it loses focus; clicks on the
     * surrounding labels and composites also set it to true.
     */
    private boolean focusOnMainMapContainer;
    /**
     * Owns lightGrey and blue, so both colours are released when dispose disposes this manager.
     */
    private DeviceResourceManager resourceManager;
    private IconHelper iconHelper = new IconHelper();
    private Color lightGrey;
    private Color blue;
    /**
     * Set to true just before Enter opens a cell editor and read back through
     * isSelectionActivatedByKeyPressed.
     */
    protected boolean selectionActivatedByPressedKey = false;
    /**
     * Set when the table selection changes or the mouse is pressed in it; the next Enter then
     * starts editing at the key column and clears it.
     */
    protected boolean resetKeyColumnEdit = false;
    private IStructuredSelection lastSelection = null;
    /**
     * Replaced by each validation run; the key and value label providers scan it for problems
     * whenever the table repaints.
     */
    private ValidationResults results = new ValidationResults();
    /**
     * True while Ctrl is held down in the table; the label providers then colour resolvable rule
     * names blue.
     */
    private boolean ctrlPressed = false;

    /**
     * Reads the map type descriptor and current rules out of the settings into UI rows; the
     * widgets are not built here.
     */
    public MapPage(final RuleDefinitionEditor ruleEditor, final Settings ruleSettings) {
        super(ruleEditor, ruleSettings);
        this.project = ruleEditor.getProject();
        resourceManager = new DeviceResourceManager(Display.getCurrent());
        if (ruleSettings instanceof SimpleMapSettings) {
            SimpleMapSettings simpleMapSettings = (SimpleMapSettings) ruleSettings;
            // Key and value types from this descriptor are stamped into every row created on this
            // page, including rows added later by addEntries.
            mapDescriptor = (MapDescriptor) simpleMapSettings.getTypeDescriptor();
            elementCount = simpleMapSettings.getOccurrences().toString();
            // The key column shows the key rule's settings name directly, while the value goes
            // through getRuleName, so a constant value appears as an empty name.
            simpleMapUiModel.add(new MapRow(mapDescriptor.getKeyType(),
                    simpleMapSettings.getKeyRuleOrConstant().getSettings().getName(), mapDescriptor.getValueType(),
                    getRuleName(simpleMapSettings.getValueRuleOrConstant())));
            singleEnabled = true;
        } else if (ruleSettings instanceof ComplexMapSettings) {
            ComplexMapSettings complexMapSettings = (ComplexMapSettings) ruleSettings;
            mapDescriptor = (MapDescriptor) complexMapSettings.getTypeDescriptor();
            List<Pair<RuleOrConstant, RuleOrConstant>> mapRules = complexMapSettings.getMapRules();
            for (Pair<RuleOrConstant, RuleOrConstant> pair : mapRules) {
                // Each pair becomes one table row in the same order as getMapRules, with the same
                // key/value naming rule as the single row above.
                String keyRuleName = pair.getA().getSettings().getName();
                String valueRuleName = getRuleName(pair.getB());
                complexMapUiModel.add(new MapRow(mapDescriptor.getKeyType(), keyRuleName,
                        mapDescriptor.getValueType(), valueRuleName));
            }
            singleEnabled = false;
            // Empty row backing the single map fields
            simpleMapUiModel.add(new MapRow(mapDescriptor.getKeyType(), "", mapDescriptor.getValueType(), ""));
        }
    }

    public void setSelectionActivationFlag(boolean isActivatedByKeyPressed) {
        this.selectionActivatedByPressedKey = isActivatedByKeyPressed;
    }

    public boolean isSelectionActivatedByKeyPressed() {
        return selectionActivatedByPressedKey;
    }

    /**
     * Returns the referenced rule's name only for a REFERENCE; any other data type yields "",
     * which the UI shows as a blank cell. The no-argument getRuleName() used during validation is
     * a different, inherited method.
     */
    private String getRuleName(final RuleOrConstant ruleOrConstant) {
        String ruleName = "";
        if (ruleOrConstant.getRuleDataType().equals(RuleDataType.REFERENCE)) {
            ruleName = ruleOrConstant.getSettings().getName();
        }
        return ruleName;
    }

    /**
     * Lays out the single-map widgets, the list table with its three columns and listeners, and
     * the add/remove buttons in a four-column grid, then sets enablement, validates once, selects
     * the first table row and places the initial focus.
     */
    @Override
    public void createPartControl(Composite container, int gridColumns) {
        // Both colours come from resourceManager, so they live until dispose rather than needing
        // separate disposal.
        lightGrey = resourceManager.createColor(ColorDescriptor.createFrom(new RGB(248, 248, 248)));
        blue = resourceManager.createColor(ColorDescriptor.createFrom(new RGB(6, 69, 173)));
        Label label;

        Composite mapContainer = new Composite(container, SWT.NONE);
        ruleEditor.setScrolledContainer(mapContainer);

        int glMapcolumn = 4;

        GridLayout singleMapLayout = new GridLayout(glMapcolumn, false);
        singleMapLayout.horizontalSpacing = 10;
        mapContainer.setLayout(singleMapLayout);
        mapContainer.setLayoutData(WidgetUtil.multiCell(2));

        // Single Map Row
        String singleMapButtonName = Messages.getMessage("DEVDEGM1142"); //$NON-NLS-1$
        singleMapButton = WidgetUtil.createRadioButton(mapContainer, "",//$NON-NLS-1$
                "com.zallador.events.generator.ruleeditor.radio.map.single"); //$NON-NLS-1$
        // Measured before the label text is set, so this is the width of the bare radio indicator;
        // it becomes the width hint of the empty cell below, indenting the next rows to line up
        // with the radio's text.
        int widthOfRadioButton = singleMapButton.computeSize(-1, -1).x;
        singleMapButton.setText(singleMapButtonName);
        singleMapButton.setSelection(singleEnabled);
        singleMapButton.setLayoutData(WidgetUtil.multiCell(gridColumns));
        // This grid data makes the radio span all four grid columns and replaces the layout data
        // set on the line before.
        GridData gridData = new GridData(SWT.LEFT, SWT.LEFT, true, false);
        gridData.horizontalSpan = glMapcolumn;
        singleMapButton.setLayoutData(gridData);
        singleMapButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT sends selection events to a radio when it is switched off as well as on, so
                // only the button that has just become selected acts.
                if (singleMapButton.getSelection()) {
                    ruleEditor.setDirty(true);
                    singleEnabled = singleMapButton.getSelection();
                    // Enablement is switched before the focus call because a disabled SWT control
                    // cannot take focus.
                    toggleReadOnly();
                    keyComboViewer.getCombo().setFocus();
                    validateAndCreateMapRuleSettings();
                    // Validation runs first so the single-mode decorators reflect the switch
                    // before the table's selection marker is removed.
                    selectionMarker.removeOldSelectionMarker(true);
                }
            }
        });

        Control emptyCell = WidgetUtil.createEmptyCell(mapContainer);
        GridData gd = new GridData();
        gd.widthHint = widthOfRadioButton;
        emptyCell.setLayoutData(gd);

        WidgetUtil.createLabel(mapContainer, Messages.getMessage("DEVDEGM1131"), //$NON-NLS-1$
                "com.zallador.events.generator.ruleeditor.label.maprulename"); //$NON-NLS-1$
        label = WidgetUtil.createLabel(mapContainer, Messages.getMessage("DEVDEGM1138"),//$NON-NLS-1$
                "com.zallador.events.generator.ruleeditor.text.mapkeyheader"); //$NON-NLS-1$
        label.setLayoutData(WidgetUtil.multiCell(GridData.FILL_HORIZONTAL, 1));
        label = WidgetUtil.createLabel(mapContainer, Messages.getMessage("DEVDEGM1139"),//$NON-NLS-1$
                "com.zallador.events.generator.ruleeditor.text.mapvalueheader"); //$NON-NLS-1$
        label.setLayoutData(WidgetUtil.multiCell(GridData.FILL_HORIZONTAL, 1));
        WidgetUtil.createEmptyCell(mapContainer);
        WidgetUtil.createEmptyCell(mapContainer);

        // The combo data receives the backing row's key MapEventType and the map's key type; the
        // value combo below gets element 1 and the value type in the same way.
        MapData mapKeyData = new MapData(
                "com.zallador.events.generator.ruleeditor.combo.map.key.rule", ruleEditor.getProject(), //$NON-NLS-1$
                this, simpleMapUiModel.get(0).getMapEventTypes()[0], mapDescriptor.getKeyType());
        keyComboViewer = ruleEditor.createRuleComboViewer(mapContainer, mapKeyData);
        // The decorator is registered under SM_KEY_REFERENCE so that markErrors can attach
        // single-mode problems for that field to this combo.
        decoratorManager.createDecorator(FieldMarker.SM_KEY_REFERENCE, keyComboViewer.getControl());

        MapData mapValueData = new MapData(
                "com.zallador.events.generator.ruleeditor.combo.map.value.rule", ruleEditor.getProject(), //$NON-NLS-1$
                this, simpleMapUiModel.get(0).getMapEventTypes()[1], mapDescriptor.getValueType());
        valueComboViewer = ruleEditor.createRuleComboViewer(mapContainer, mapValueData);
        decoratorManager.createDecorator(FieldMarker.SM_VALUE_REFERENCE, valueComboViewer.getControl());

        WidgetUtil.createEmptyCell(mapContainer);
        Label countLabel = WidgetUtil.createLabel(mapContainer, Messages.getMessage("DEVDEGM1143"),
                "com.zallador.events.generator.ruleeditor.label.map.number.events"); //$NON-NLS-1$ //$NON-NLS-1$
        countLabel.setLayoutData(new GridData(SWT.DEFAULT, SWT.BEGINNING, false, false));
        // Any change to the count field marks the editor dirty and revalidates, so ruleSettings
        // tracks each keystroke.
        ModifyListener modifyListener = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                ruleEditor.setDirty(true);
                validateAndCreateMapRuleSettings();
            }
        };

        // Prefilled from elementCount, which is empty for complex-map settings; the SM_OCCURRENCES
        // decorator below shows count problems.
        entriesNumberText = ruleEditor.createNumberField(mapContainer, XString.valueOf(elementCount),
                "com.zallador.events.generator.ruleeditor.text.number.events", modifyListener); //$NON-NLS-1$
        decoratorManager.createDecorator(FieldMarker.SM_OCCURRENCES, entriesNumberText);

        WidgetUtil.createEmptyRow(mapContainer, glMapcolumn);

        // List Map Row
        listMapButton = WidgetUtil.createRadioButton(mapContainer, Messages.getMessage("DEVDEGM1140"), //$NON-NLS-1$
                "com.zallador.events.generator.ruleeditor.radio.map.list"); //$NON-NLS-1$
        listMapButton.setSelection(!singleEnabled);
        listMapButton.setLayoutData(WidgetUtil.multiCell(glMapcolumn));
        listMapButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Same on/off guard as the single radio. singleEnabled is read from the single
                // button, which the radio group has just turned off, so it becomes false.
                if (listMapButton.getSelection()) {
                    ruleEditor.setDirty(true);
                    singleEnabled = singleMapButton.getSelection();
                    toggleReadOnly();
                    if (complexMapUiModel.isEmpty()) {
                        addButton.setFocus();
                    } else {
                        // With existing rows, the marker is moved to the currently selected row
                        // and focus forced onto the table; with none, focus goes to the add button
                        // so the first row can be created.
                        int selectionIndex = complexMapTableViewer.getTable().getSelectionIndex();
                        MapRow element = (MapRow) complexMapTableViewer
                                .getElementAt(selectionIndex);
                        selectionMarker.setSelectionMarker(element.getTableItem(), true);
                        complexMapTableViewer.getTable().forceFocus();
                    }
                    validateAndCreateMapRuleSettings();
                    complexMapTableViewer.refresh();
                }
            }
        });

        WidgetUtil.createEmptyCell(mapContainer);
        WidgetUtil.createEmptyCell(mapContainer);

        // Map Rules Table
        complexMapTableViewer = WidgetUtil.createTableViewer(mapContainer, SWT.BORDER | SWT.FULL_SELECTION |
                SWT.V_SCROLL | SWT.H_SCROLL, "com.zallador.events.generator.ruleeditor.label.typetableviewer");
        Table table = complexMapTableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        // Sizes the table to about seven rows: for example an item height of 20 and a border width
        // of 1 give 20 * 7 - 6 * 1 = 134 pixels.
        gd.heightHint =
                complexMapTableViewer.getTable().getItemHeight() * 7 - 6
                        * complexMapTableViewer.getTable().getBorderWidth();
        table.setLayoutData(gd);
        int[] maxWidth = { 300, 300 };

        // Column 1: selection marker
        TableViewerColumn mapSelectionViewerColumn = new TableViewerColumn(complexMapTableViewer, SWT.SINGLE);
        TableColumn mapSelectionColumn = mapSelectionViewerColumn.getColumn();
        mapSelectionColumn.setText("");
        mapSelectionColumn.setWidth(22);
        mapSelectionColumn.setResizable(false);
        mapSelectionColumn.setMoveable(false);
        mapSelectionColumn.setAlignment(SWT.LEFT);

        mapSelectionViewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return "";
            }

            @Override
            public Image getImage(Object element) {
                // Draws the arrow on each row whose key and value MapEventTypes equal those of the
                // first selected row; with index fixed at -1 both comparisons always run, and an
                // empty selection shows no arrow on any row.
                MapRow mapRow = (MapRow) element;
                IStructuredSelection selection = (IStructuredSelection) complexMapTableViewer.getSelection();
                if (!selection.isEmpty()) {
                    MapRow mapRowSelection = (MapRow) selection.getFirstElement();
                    int index = -1;

                    boolean isSameKeyType =
                            (index == 0) ?
                                    true : mapRow.getMapEventTypes()[0].equals(mapRowSelection.getMapEventTypes()[0]);
                    boolean isSameValueType =
                            (index == 1) ?
                                    true : mapRow.getMapEventTypes()[1].equals(mapRowSelection.getMapEventTypes()[1]);
                    if (!isSameKeyType || !isSameValueType) {
                        return null;
                    }
                    Image arrowRight = iconHelper.getIcon("icons/Arrow.right.16.gif");
                    return arrowRight;
                }
                return null;
            }
        });

        // Column 2: Map Key
        TableViewerColumn mapKeyViewerColumn = new TableViewerColumn(complexMapTableViewer, SWT.SINGLE);
        TableColumn mapKeyColumn = mapKeyViewerColumn.getColumn();
        mapKeyColumn.setText(Messages.getMessage("DEVDEGM1138"));
        mapKeyColumn.setWidth(maxWidth[0]);
        mapKeyColumn.setResizable(true);
        mapKeyColumn.setMoveable(false);
        mapKeyColumn.setAlignment(SWT.LEFT);
        // Renders the key rule name from MapEventType 0 and decorates it with problems from the
        // latest validation results.
        mapKeyViewerColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                MapRow mapRow = (MapRow) element;
                MapEventType mapEventType = mapRow.getMapEventTypes()[0];
                return mapEventType.getRuleName();
            }

            @Override
            public String getToolTipText(Object element) {
                // Returns the message of the first problem recorded for CM_KEY_REFERENCE, while
                // list mode is active, whose nested stub name equals this row's key rule name.
                // Matching is by name, so every row using the same key rule shows the same
                // message.
                List<EventsGeneratorValidationException> problems = results.getProblems();
                MapRow definition = (MapRow) element;
                MapEventType mapEventType = definition.getMapEventTypes()[0];

                for (int i = 0; i < problems.size(); i++) {
                    ValidationContext context = problems.get(i).getContext();
                    ReferenceSettingsStub settings =
                            (ReferenceSettingsStub) context.getContextData(ValidationContext.ContextId.NESTED_SETTINGS);
                    if (context.getContextData(ValidationContext.ContextId.FIELD)
                            .equals(FieldMarker.CM_KEY_REFERENCE) && !singleEnabled && settings.getName()
                            .equals(mapEventType.getRuleName())) {
                        return MessageHelper.stripPrefix(problems.get(i).getMessage()) + "\n";
                    }
                }
                return null;
            }

            @Override
            public Color getForeground(Object element) {
                MapRow definition = (MapRow) element;
                if (ctrlPressed) {
                    String selectedRuleName = definition.getMapEventTypes()[0].getRuleName();
                    IFile ruleFile = ResourceUtil.getRuleFile(project, selectedRuleName);
                    if (ruleFile != null)
                        return blue;
                    return null;
                } else {
                    return null;
                }
            }

            @Override
            public Color getBackground(Object element) {
                return lightGrey;
            }

            @Override
            public Image getImage(Object element) {
                List<EventsGeneratorValidationException> problems = results.getProblems();
                MapRow definition = (MapRow) element;
                MapEventType mapEventType = definition.getMapEventTypes()[0];

                for (int i = 0; i < problems.size(); i++) {
                    ValidationContext context = problems.get(i).getContext();
                    ReferenceSettingsStub settings =
                            (ReferenceSettingsStub) context.getContextData(ValidationContext.ContextId.NESTED_SETTINGS);
                    if (context.getContextData(ValidationContext.ContextId.FIELD)
                            .equals(FieldMarker.CM_KEY_REFERENCE) && !singleEnabled && settings.getName()
                            .equals(mapEventType.getRuleName())) {
                        Image decorationIcon;
                        switch (problems.get(i).getValidationSeverity()) {
                        case ERROR:
                            decorationIcon = iconHelper.getIcon("icons/errorIcon.16.png");
                            break;
                        case WARNING:
                            decorationIcon = iconHelper.getIcon("icons/warningIcon.16.png");
                            break;
                        default:
                            decorationIcon = iconHelper.getIcon("icons/infoIcon.16.png");
                            break;
                        }
                        return decorationIcon;
                    }
                }
                return null;
            }
        });

        // The final argument is the MapEventType index this editing support works on: 0 for the
        // key column here and 1 for the value column below.
        EditingSupport keyArrayeditingSupport =
                new MapRowEditingSupport(complexMapTableViewer, project, ruleEditor, this, 0);
        mapKeyViewerColumn.setEditingSupport(keyArrayeditingSupport);

        // Column 3: Map Value
        TableViewerColumn mapValueViewerColumn = new TableViewerColumn(complexMapTableViewer, SWT.SINGLE);
        TableColumn mapValueColumn = mapValueViewerColumn.getColumn();
        mapValueColumn.setText(Messages.getMessage("DEVDEGM1139"));
        mapValueColumn.setWidth(maxWidth[1]);
        mapValueColumn.setResizable(true);
        mapValueColumn.setMoveable(false);
        mapValueColumn.setAlignment(SWT.LEFT);
        // Mirrors the key column but reads MapEventType 1 and matches problems recorded for
        // CM_VALUE_REFERENCE.
        mapValueViewerColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                MapRow mapRow = (MapRow) element;
                MapEventType mapEventType = mapRow.getMapEventTypes()[1];
                return mapEventType.getRuleName();
            }

            @Override
            public String getToolTipText(Object element) {
                List<EventsGeneratorValidationException> problems = results.getProblems();
                MapRow definition = (MapRow) element;
                MapEventType mapEventType = definition.getMapEventTypes()[1];

                for (int i = 0; i < problems.size(); i++) {
                    ValidationContext context = problems.get(i).getContext();
                    ReferenceSettingsStub settings =
                            (ReferenceSettingsStub) context.getContextData(ValidationContext.ContextId.NESTED_SETTINGS);
                    if (context.getContextData(ValidationContext.ContextId.FIELD)
                            .equals(FieldMarker.CM_VALUE_REFERENCE) && !singleEnabled && settings.getName()
                            .equals(mapEventType.getRuleName())) {
                        return MessageHelper.stripPrefix(problems.get(i).getMessage()) + "\n";
                    }
                }
                return null;
            }

            @Override
            public Color getForeground(Object element) {
                MapRow definition = (MapRow) element;
                if (ctrlPressed) {
                    String selectedRuleName = definition.getMapEventTypes()[1].getRuleName();
                    IFile ruleFile = ResourceUtil.getRuleFile(project, selectedRuleName);
                    if (ruleFile != null) {
                        return blue;
                    }
                }
                return null;
            }

            @Override
            public Color getBackground(Object element) {
                return lightGrey;
            }

            @Override
            public Image getImage(Object element) {
                List<EventsGeneratorValidationException> problems = results.getProblems();
                MapRow definition = (MapRow) element;
                MapEventType mapEventType = definition.getMapEventTypes()[1];

                for (int i = 0; i < problems.size(); i++) {
                    ValidationContext context = problems.get(i).getContext();
                    ReferenceSettingsStub settings =
                            (ReferenceSettingsStub) context.getContextData(ValidationContext.ContextId.NESTED_SETTINGS);
                    if (context.getContextData(ValidationContext.ContextId.FIELD)
                            .equals(FieldMarker.CM_VALUE_REFERENCE) && !singleEnabled && settings.getName()
                            .equals(mapEventType.getRuleName())) {
                        Image decorationIcon;
                        switch (problems.get(i).getValidationSeverity()) {
                        case ERROR:
                            decorationIcon = iconHelper.getIcon("icons/errorIcon.16.png");
                            break;
                        case WARNING:
                            decorationIcon = iconHelper.getIcon("icons/warningIcon.16.png");
                            break;
                        default:
                            decorationIcon = iconHelper.getIcon("icons/infoIcon.16.png");
                            break;
                        }
                        return decorationIcon;
                    }
                }
                return null;
            }
        });
        EditingSupport valueArrayEditingSupport =
                new MapRowEditingSupport(complexMapTableViewer, project, ruleEditor, this, 1);
        mapValueViewerColumn.setEditingSupport(valueArrayEditingSupport);

        // ArrayContentProvider makes each element of complexMapUiModel one table row, which is why
        // the label providers cast elements to MapRow.
        complexMapTableViewer.setContentProvider(ArrayContentProvider.getInstance());
        // Without this tooltip support the viewer would not call the columns' getToolTipText, and
        // problem messages would never appear.
        ColumnViewerToolTipSupport.enableFor(complexMapTableViewer);
        // Keeps focusOnMainMapContainer in step with the table's focus: false while focused, true
        // once focus leaves it.
        complexMapTableViewer.getControl().addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent event) {
                MapPage.this.setFocusOnMainMapContainer(false);
            }

            @Override
            public void focusLost(FocusEvent event) {
                MapPage.this.setFocusOnMainMapContainer(true);
            }
        });

        // Records whether the selection moved and keeps the selection marker on the first selected
        // row; an empty selection moves no marker.
        complexMapTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                // A selection that differs from the previous one, or the first selection ever
                // seen, makes the next Enter start editing at the key column again.
                if (lastSelection != null && !selection.equals(lastSelection)) {
                    resetKeyColumnEdit = true;
                } else if (lastSelection == null) {
                    resetKeyColumnEdit = true;
                }
                MapRow firstElement = (MapRow) selection.getFirstElement();
                lastSelection = selection;
                if (firstElement != null)
                    selectionMarker.setSelectionMarker(firstElement.getTableItem(), false);
            }
        });
        // Separates Ctrl+click, which opens the clicked rule in its own editor, from a plain
        // click, which only moves the selection marker.
        complexMapTableViewer.getTable().addMouseListener(new MouseListener() {
            @Override
            public void mouseUp(MouseEvent event) {
            }

            @Override
            public void mouseDown(MouseEvent event) {
                resetKeyColumnEdit = true;
                // Ctrl + mouse click
                ViewerCell cell = complexMapTableViewer.getCell(new Point(event.x, event.y));
                if (cell != null) {
                    if ((event.stateMask & SWT.CTRL) != 0) {
                        setFocusOnMainMapContainer(true);
                        complexMapTableViewer.getControl().forceFocus();
                        MapRow definition = (MapRow) cell.getViewerRow().getElement();
                        //ignore the column 0 that will always have the marker
                        final int column = cell.getColumnIndex() - 1;
                        if (column >= 0) {
                            String selectedRuleName = definition.getMapEventTypes()[column].getRuleName();
                            IFile ruleFile = ResourceUtil.getRuleFile(project, selectedRuleName);
                            if (ruleFile != null) {
                                // Ctrl is cleared and the table refreshed so the blue link
                                // colouring is gone before the rule's editor opens; the editor is
                                // looked up by the cell's displayed text.
                                ctrlPressed = false;
                                complexMapTableViewer.refresh();
                                ResourceUtil.openEditorForRule(project, complexMapTableViewer
                                        .getTable().getShell(), cell
                                        .getText());
                            }
                        }
                    } else {
                        // The marker column passes true to setSelectionMarker and the rule columns
                        // pass false.
                        int columnIndex = cell.getColumnIndex();
                        if (columnIndex == 0) {
                            MapRow element = (MapRow) cell.getElement();
                            selectionMarker.setSelectionMarker(element.getTableItem(), true);
                        } else {
                            MapRow element = (MapRow) cell.getElement();
                            selectionMarker.setSelectionMarker(element.getTableItem(), false);
                        }
                    }
                }
            }

            @Override
            public void mouseDoubleClick(MouseEvent event) {
            }
        });

        // editColumn lives in this listener instance, so it carries over between key presses and
        // decides which column Enter edits next.
        complexMapTableViewer.getTable().addKeyListener(new KeyListener() {
            int editColumn = 0;

            @Override
            public void keyReleased(KeyEvent event) {
                int keyCode = event.keyCode;
                // Releasing Ctrl clears the flag, and the refresh makes the label providers drop
                // the blue colouring.
                if ((keyCode == SWT.CTRL) || (keyCode == SWT.CONTROL)) {
                    ctrlPressed = false;
                    complexMapTableViewer.refresh();
                }
            }

            @Override
            public void keyPressed(KeyEvent event) {
                int keyCode = event.keyCode;
                // Backspace and Delete remove the selected rows and Insert appends an empty row,
                // the same actions the remove and add buttons perform.
                if ((keyCode == SWT.BS) || (keyCode == SWT.DEL)) {
                    removeSelectedRows();
                    ruleEditor.setDirty(true);
                } else if (keyCode == SWT.INSERT) {
                    addEntries();
                    ruleEditor.setDirty(true);
                } else if ((keyCode == SWT.CR) || (keyCode == SWT.KEYPAD_CR)) {
                    // Enter edits only the first selected row, and nothing happens when no row is
                    // selected.
                    TableItem[] selection = complexMapTableViewer.getTable().getSelection();
                    if (selection.length > 0) {
                        Object element = selection[0].getData();
                        setSelectionActivationFlag(true);
                        // Enter alternates between key column 1 and value column 2: after a fresh
                        // selection, 0 + 1 = 1 and the reset flag forces 1 (key); the next Enter
                        // gives 2 (value); the one after gives 3, which exceeds 2 and wraps to 1.
                        editColumn = editColumn + 1;
                        if (resetKeyColumnEdit) {
                            resetKeyColumnEdit = false;
                            editColumn = 1;
                        } else if (editColumn > 2) {
                            editColumn = 1;
                        }
                        complexMapTableViewer.editElement(element, editColumn);
                    }
                } else if (keyCode == SWT.CTRL || keyCode == SWT.CONTROL) {
                    // Holding Ctrl sets the flag and repaints, so cells naming an existing rule
                    // file turn blue.
                    ctrlPressed = true;
                    complexMapTableViewer.refresh();
                }
            }
        });

        // Each single-map combo gets half the table's preferred width, measured after all three
        // columns exist, so the combos roughly line up above the key and value columns.
        int complexMapTableViewerWidth = complexMapTableViewer.getControl().computeSize(-1, -1).x;
        GridData keyComboViewerLayoutData = new GridData();
        keyComboViewerLayoutData.widthHint = complexMapTableViewerWidth / 2;
        keyComboViewer.getCombo().setLayoutData(keyComboViewerLayoutData);

        GridData valueComboViewerLayoutData = new GridData();
        valueComboViewerLayoutData.widthHint = (complexMapTableViewerWidth / 2);
        valueComboViewer.getCombo().setLayoutData(valueComboViewerLayoutData);

        // The marker is created before input is set and before any selection, because the
        // selection listener and initial selection below call it.
        selectionMarker = new SelectionMarker(complexMapUiModel, complexMapTableViewer);
        complexMapTableViewer.setInput(complexMapUiModel);
        complexMapTableViewer.refresh(true);

        // Clicks on the page's labels and composites send focus to the table; the table's own
        // control is skipped inside addMouseListeners.
        addMouseListeners(container, complexMapTableViewer);

        WidgetUtil.createEmptyCell(mapContainer);
        WidgetUtil.createEmptyCell(mapContainer);

        GridLayout gl = new GridLayout(2, false);
        Composite addRemoveComposite = new Composite(mapContainer, SWT.NONE);
        addRemoveComposite.setLayout(gl);

        addButton = WidgetUtil.createButton(addRemoveComposite, Messages.getMessage("DEVDEGM1120"), null,
                "com.zallador.events.generator.ruleeditor.button.add");
        GridData gridData1 = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData1.widthHint = 80;
        addButton.setLayoutData(gridData1);
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addEntries();
                ruleEditor.setDirty(true);
            }
        });

        removeButton = WidgetUtil.createButton(addRemoveComposite, Messages.getMessage("DEVDEGM1121"), null,
                "com.zallador.events.generator.ruleeditor.button.remove");
        removeButton.setLayoutData(gridData1);
        // The remove button starts enabled only when there are rows, and toggleReadOnly below may
        // disable it again for single mode.
        setRemoveButton();
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeSelectedRows();
                ruleEditor.setDirty(true);
            }
        });

        // Enablement is set first, then one validation run fills results and decorators before the
        // first row is selected and painted.
        toggleReadOnly();
        validateAndCreateMapRuleSettings();

        // The first list row starts selected and marked, so Enter and Delete act on it right away.
        if (!complexMapUiModel.isEmpty()) {
            complexMapTableViewer.getTable().setSelection(0);
            selectionMarker.setSelectionMarker(complexMapUiModel.get(0).getTableItem(), true);
        }

        // Focus lands on the control the active mode edits first: the key combo, the add button
        // for an empty list, or the table.
        if (singleEnabled) {
            keyComboViewer.getCombo().setFocus();
        } else if (complexMapUiModel.isEmpty()) {
            addButton.setFocus();
        } else {
            complexMapTableViewer.getTable().setFocus();
        }
    }

    /**
     * Appends an empty row, refreshes so its table item exists, then selects and marks it.
     * insertIndex is the old item count, which is exactly the new row's index; for example with 3
     * rows the new one lands at index 3.
     */
    private void addEntries() {
        int insertIndex = complexMapTableViewer.getTable().getItems().length;
        complexMapUiModel.add(new MapRow(mapDescriptor.getKeyType(), "", mapDescriptor.getValueType(),
                ""));
        complexMapTableViewer.refresh(true);
        setRemoveButton();
        complexMapTableViewer.getTable().setSelection(insertIndex);
        MapRow element = (MapRow) complexMapTableViewer.getElementAt(insertIndex);
        // Validation runs before the marker is placed, so the new row's icons reflect a rule with
        // an empty key name.
        validateAndCreateMapRuleSettings();
        selectionMarker.setSelectionMarker(element.getTableItem(), true);
    }

    /**
     * Removes every selected row from the list model, then reselects a neighbour of the first
     * removed row and revalidates.
     */
    protected void removeSelectedRows() {
        IStructuredSelection selection = (IStructuredSelection) complexMapTableViewer.getSelection();
        Object[] removeSelection = selection.toArray();
        MapRow firstElement = (MapRow) selection.getFirstElement();
        int previousSelection = -1;
        // Finds the first selected row's position by equals; if several rows are equal the last
        // matching index wins.
        for (int index = 0; index < complexMapUiModel.size(); index++) {
            if (complexMapUiModel.get(index).equals(firstElement)) {
                previousSelection = index;
            }
        }
        for (Object removable : removeSelection) {
            complexMapUiModel.remove(removable);
        }
        complexMapTableViewer.refresh(true);
        setRemoveButton();
        if (previousSelection != -1) {
            // Rows A, B, C with B selected (index 1) leave A, C, and index 1 now selects C; with C
            // selected (index 2) only two rows remain, so the fallback below selects the new last
            // row, B.
            if (!complexMapUiModel.isEmpty() && previousSelection < complexMapUiModel.size()) {
                complexMapTableViewer.getTable().setSelection(previousSelection);
                MapRow element = (MapRow) complexMapTableViewer.getElementAt(previousSelection);
                selectionMarker.setSelectionMarker(element.getTableItem(), true);
            } else if (complexMapUiModel.isEmpty() || previousSelection >= complexMapUiModel.size()) {
                // When the list is now empty the index is -1, the viewer returns no element, and
                // focus moves to the add button instead.
                int selectionIndex = complexMapUiModel.size() - 1;
                complexMapTableViewer.getTable().setSelection(selectionIndex);
                MapRow element = (MapRow) complexMapTableViewer.getElementAt(selectionIndex);
                if (element != null) {
                    selectionMarker.setSelectionMarker(element.getTableItem(), true);
                } else {
                    addButton.setFocus();
                }
            }
        }
        validateAndCreateMapRuleSettings();
    }

    /**
     * Enabled whenever the model or the table still has a row; disabled only when both are empty.
     */
    private void setRemoveButton() {
        if (complexMapUiModel.isEmpty() && complexMapTableViewer.getTable().getItemCount() == 0) {
            removeButton.setEnabled(false);
        } else {
            removeButton.setEnabled(true);
        }
    }

    /**
     * Rebuilds ruleSettings from the active mode's rows on every call and replaces results with a
     * fresh validation of it.
     */
    public void validateAndCreateMapRuleSettings() {
        if (singleEnabled) {
            decoratorManager.resetDecorators();

            // The key is always wrapped as a REFERENCE, even when its name is empty, while the
            // value goes through getRuleOrConstant and becomes a typed constant when its name is
            // empty.
            final RuleOrConstant keyRule =
                    new RuleOrConstant(RuleDataType.REFERENCE,
                            new ReferenceSettingsStub(simpleMapUiModel.get(0).getMapEventTypes()[0].getRuleName()));
            final RuleOrConstant valueRule = getRuleOrConstant(simpleMapUiModel.get(0), 1);

            // The count is passed as the raw text of the count field, so a non-numeric or empty
            // entry reaches the validator as is.
            ruleSettings =
                    new SimpleMapSettings(getRuleName(), keyRule, valueRule,
                            XString.valueOf(entriesNumberText.getText()), mapDescriptor);

            results = new ValidationResults();
            new StubMainValidator(ruleResolver).validate(results, ruleSettings,
                    FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());
            // Single mode pushes its problems to the field decorators; list-mode problems are
            // shown by the table's label providers reading results on repaint.
            decoratorManager.markErrors(results);
        } else {
            decoratorManager.resetDecorators();
            List<Pair<RuleOrConstant, RuleOrConstant>> mapRules = new ArrayList<>();
            // Builds one pair per row in table order; an empty list yields ComplexMapSettings with
            // no map rules.
            for (MapRow fieldrow : complexMapUiModel) {
                RuleOrConstant keyRule =
                        new RuleOrConstant(RuleDataType.REFERENCE, new ReferenceSettingsStub(fieldrow.getMapEventTypes()[0].getRuleName()));
                RuleOrConstant valueRule = getRuleOrConstant(fieldrow, 1);
                mapRules.add(new Pair<>(keyRule, valueRule));
            }
            ruleSettings = new ComplexMapSettings(getRuleName(), mapRules, mapDescriptor);
            results = new ValidationResults();
            new StubMainValidator(ruleResolver).validate(results, ruleSettings,
                    FieldNamesHelper.RULE_FIELD_NAMES_HELPER.getReplacer());
        }
    }

    /**
     * Returns a REFERENCE to the named rule, or for a null or empty name a CONSTANT whose
     * FixedSettings carry the map's key type for index 0 and its value type for any other index.
     */
    private RuleOrConstant getRuleOrConstant(MapRow fieldrow, int mapRowIndex) {
        MapEventType mapEventType = fieldrow.getMapEventTypes()[mapRowIndex];
        String keyRuleName = mapEventType.getRuleName();
        RuleOrConstant keyRule = null;

        if (keyRuleName != null && !keyRuleName.isEmpty()) {
            keyRule =
                    new RuleOrConstant(RuleDataType.REFERENCE,
                            new ReferenceSettingsStub(keyRuleName));
        } else {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            FixedSettings constantNestedSettings =
                    new FixedSettings(RuleType.UNKNOWN, "constant <null>", null);
            if (mapRowIndex == 0) {
                constantNestedSettings.setTypeDescriptor(mapDescriptor.getKeyType());
            } else {
                constantNestedSettings.setTypeDescriptor(mapDescriptor.getValueType());
            }
            keyRule =
                    new RuleOrConstant(RuleDataType.CONSTANT,
                            constantNestedSettings);
        }
        return keyRule;
    }

    /**
     * Enables exactly one mode's widgets: the combos and count field in single mode, the table and
     * add button in list mode.
     */
    private void toggleReadOnly() {
        keyComboViewer.getControl().setEnabled(singleEnabled);
        valueComboViewer.getControl().setEnabled(singleEnabled);
        entriesNumberText.setEnabled(singleEnabled);
        complexMapTableViewer.getControl().setEnabled(!singleEnabled);
        addButton.setEnabled(!singleEnabled);

        // In single mode remove is always disabled; in list mode it follows the row count through
        // setRemoveButton.
        if (singleEnabled) {
            removeButton.setEnabled(!singleEnabled);
        } else {
            setRemoveButton();
        }
    }

    public void setFocusOnMainMapContainer(boolean flag) {
        focusOnMainMapContainer = flag;
    }

    public boolean isFocusOnMainMapContainer() {
        return focusOnMainMapContainer;
    }

    /**
     * Attaches one shared listener to the given control if it is a Label or Composite and recurses
     * into a composite's children, skipping the table itself. A press or double click there sets
     * the focus flag and forces focus onto the table.
     */
    protected void addMouseListeners(final Control element, final TableViewer viewer) {
        final MouseListener mouseListener = new MouseListener() {
            @Override
            public void mouseUp(MouseEvent arg0) {
            }

            @Override
            public synchronized void mouseDown(MouseEvent arg0) {
                setFocusOnMainMapContainer(true);
                viewer.getControl().forceFocus();
            }

            @Override
            public synchronized void mouseDoubleClick(MouseEvent arg0) {
                setFocusOnMainMapContainer(true);
                viewer.getControl().forceFocus();
            }
        };

        if (element instanceof Label) {
            element.addMouseListener(mouseListener);
        } else if (element instanceof Composite) {
            element.addMouseListener(mouseListener);

            for (final Control elem : ((Composite) element).getChildren()) {
                if (elem != viewer.getControl()) {
                    addMouseListeners(elem, viewer);
                }
            }
        }
    }

    public SelectionMarker getSelectionMarker() {
        return selectionMarker;
    }

    /**
     * Releases the selection marker, then the two colours owned by resourceManager, before the
     * inherited cleanup runs.
     */
    @Override
    public void dispose() {
        selectionMarker.dispose();
        this.resourceManager.dispose();
        super.dispose();
    }
}
