/*
 * Provides the workbench editor for an event generator configuration file. `init` reads the file
 * with the stub deserializer and wraps the event types and the owning project in a `Model`.
 * `createPartControl` then builds a scrolled page with a bold title, a multi-select table fed from
 * `model.getData()`, and a row of add and remove buttons. `init` must run first because the table
 * input comes from that model. The inherited `usedPublishableTypes` field starts as the table's
 * row count and is replaced by the result of every add or remove.
 */
package com.zallador.events.generator.ui.editor;

import com.zallador.events.generator.configuration.model.EventTypeConfiguration;
import com.zallador.events.generator.configuration.serializer.json.stub.EventTypeConfigurationsStubDeserializer;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.event.generator.BaseEventGeneratorEditor;
import com.zallador.events.generator.ui.editor.event.generator.Model;
import com.zallador.events.generator.ui.util.WidgetUtil;

import java.io.FileInputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;

public class EventGeneratorEditor extends BaseEventGeneratorEditor {

    private static final String EVENT_GENERATOR_MAIN_INFORAMTION = Messages.getMessage("DEVDEGM1136"); //$NON-NLS-1$

    /**
     * Gives the last recorded row count, which is first read from the table items in
     * `createPartControl` and then replaced by whatever `addEntries` or `removeSelectedRows`
     * returns.
     */
    public int getUsedPublishableTypes() {
        return this.usedPublishableTypes;
    }

    /**
     * Save data to configuration file.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        // Saving is handed to the inherited `save`, which gets the same progress monitor.
        save(monitor);
    }

    @Override
    public boolean isSaveAsAllowed() {
        // Returning false disables Save As in the workbench, so the empty `doSaveAs` below is not
        // offered as an action.
        return false;
    }

    @Override
    public void doSaveAs() {
        // skip
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {

        // The cast requires a `FileEditorInput`; any other input type ends in a
        // `ClassCastException` before anything is read.
        IFile file = ((FileEditorInput) input).getFile();
        // `getLocation` gives the absolute file-system path, which the `FileInputStream` below
        // needs and which also supplies the tab title.
        genConfigFile = file.getLocation().toFile();
        project = file.getProject();

        // parse configuration file
        try (FileInputStream fis = new FileInputStream(genConfigFile)) {
            // Any failure while opening or parsing the file is rethrown as a `PartInitException`,
            // so the editor does not open and site and input are never set.
            List<EventTypeConfiguration> eventTypes = new EventTypeConfigurationsStubDeserializer().fromJson(fis);
            model = new Model(eventTypes, project);
        } catch (Exception e) {

            throw new PartInitException(e.getMessage(), e);
        }

        // Site and input are registered only after the model was built, so a failed parse leaves
        // the part uninitialised.
        setSite(site);
        setInput(input);
        setPartName(genConfigFile.getName());

    }

    @Override
    public boolean isDirty() {
        return this.isDirty;
    }

    @Override
    public void createPartControl(Composite parent) {
        // Create a ScrolledComposite
        ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);

        // main composite
        Composite container = new Composite(scrolledComposite, SWT.NONE);
        scrolledComposite.setContent(container);

        // Set the layout and margins within the container
        boolean makeColumnsEqualWidth = true;
        // A single column holds the title, the table and the button row one below the other.
        GridLayout g1 = new GridLayout(1, makeColumnsEqualWidth);
        g1.marginLeft = 10;
        g1.marginRight = 10;
        container.setLayout(g1);

        // ------- label -------------
        WidgetUtil.createEmptyRow(container, 1);
        // The third argument is the widget's QFT id, not visible text.
        WidgetUtil.createBoldLabel(container, EVENT_GENERATOR_MAIN_INFORAMTION, "com.zallador.events.generator.generatoreditor.label.titel");

        // ------- table -------------
        tableViewer = WidgetUtil.createTableViewer(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION,
                "com.zallador.events.generator.generatoreditor.table.eventtypes");
        // `ArrayContentProvider` accepts an array or collection as input and turns each element
        // into one table row.
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        // This enables the per-cell tooltips that the column label providers can supply.
        ColumnViewerToolTipSupport.enableFor(tableViewer);

        // add columns
        createColumns(tableViewer, container);
        final Table table = tableViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // layout the table
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        gd.verticalIndent = 10;
        table.setLayoutData(gd);

        // Set the table input
        tableViewer.setInput(model.getData());

        // count the event types shown in the table
        usedPublishableTypes = tableViewer.getTable().getItems().length;

        // ------- buttons -------------
        createButtons(container);
        setSelectionListener();
        setMouseListener();
        setKeyListener(container);

        // set the scrollable area
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        // With both expand flags set and a minimum size of 0 x 0, the content is stretched to the
        // visible area instead of being given a minimum.
        scrolledComposite.setMinSize(0, 0);
        // Validation runs last, once the table already holds the model's rows.
        validateEventTypeConfigurations();

    }

    @Override
    public void setFocus() {
        // Keyboard focus goes to the event type table whenever the editor is activated.
        tableViewer.getControl().setFocus();

    }

    /**
     * create control buttons below the table
     *
     * @param parent
     */
    private void createButtons(Composite parent) {
        Composite buttonContainer = new Composite(parent, SWT.NONE);
        GridLayout buttonLayout = new GridLayout(4, false);
        buttonContainer.setLayout(buttonLayout);

        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        // One `GridData` instance with an 80 pixel width hint is shared by both buttons.
        gridData.widthHint = 80;

        addButton = WidgetUtil.createButton(buttonContainer, ADD, null, "com.zallador.events.generator.generatoreditor.button.add");
        removeButton = WidgetUtil.createButton(buttonContainer, REMOVE, null, "com.zallador.events.generator.generatoreditor.button.remove");

        removeButton.setLayoutData(gridData);
        // The same two setter calls are repeated after every add and remove, so they run again
        // whenever the table contents change.
        setRemoveButton(removeButton);
        setAddButton(addButton);
        addButton.setLayoutData(gridData);

        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // `addEntries` returns the new row count, which replaces the stored count.
                usedPublishableTypes = addEntries(parent);
                setRemoveButton(removeButton);
                setAddButton(addButton);
            }
        });

        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // `removeSelectedRows` also returns the resulting row count.
                usedPublishableTypes = removeSelectedRows(parent);
                setAddButton(addButton);
                setRemoveButton(removeButton);
            }
        });

        // Add info label on the right side
        Label info = new Label(buttonContainer, SWT.NONE);
        info.setText(Messages.getMessage("DEVDEGM1196"));
        // The info label grabs the remaining horizontal space to the right of the buttons.
        GridData infoData = new GridData(SWT.FILL, SWT.CENTER, true, true);
        info.setLayoutData(infoData);

    }

}
