/*
 * Loads a rule definition JSON file into an Eclipse editor, shows a page for editing it that fits
 * the rule's type, and writes it back on save. init deserializes the file into Settings and picks
 * an AbstractRulePage subclass by rule type. createPartControl builds a scrollable two-column grid
 * with the rule name and serialized type name, then lets the page add its widgets. Pages report
 * edits through setDirty and build widgets with createNumberField and createRuleComboViewer;
 * doSave serializes the page's Settings over the file and refreshes the project. init must run
 * first, since the other methods use the file and page it sets.
 */
package com.zallador.events.generator.ui.editor;

import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.generator.configuration.model.Settings;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.serializer.json.stub.RulesConfigurationStubDeserializer;
import com.zallador.events.generator.configuration.serializer.json.stub.RulesConfigurationStubSerializer;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.editor.helper.ComboViewerData;
import com.zallador.events.generator.ui.editor.rule.AbstractRulePage;
import com.zallador.events.generator.ui.editor.rule.AnyPage;
import com.zallador.events.generator.ui.editor.rule.ArrayPage;
import com.zallador.events.generator.ui.editor.rule.BooleanPage;
import com.zallador.events.generator.ui.editor.rule.BytesPage;
import com.zallador.events.generator.ui.editor.rule.DummyPage;
import com.zallador.events.generator.ui.editor.rule.EventPage;
import com.zallador.events.generator.ui.editor.rule.MapPage;
import com.zallador.events.generator.ui.editor.rule.NumberPage;
import com.zallador.events.generator.ui.editor.rule.StringPage;
import com.zallador.events.generator.ui.editor.rule.TimePage;
import com.zallador.events.generator.ui.helper.EventTypesHelper;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.WidgetUtil;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class RuleDefinitionEditor extends EditorPart {
	/**
	 * Used by doSave to report serialization, write and refresh failures.
	 */
	private static final Logger logger = LoggerFactory.getInstance();
	
	/**
	 * Backing flag for isDirty(); changed through setDirty so the workbench also gets a PROP_DIRTY
	 * notification.
	 */
	private boolean isDirty = false;
	/**
	 * The workspace file being edited; its local file system location is read in init and
	 * overwritten in doSave.
	 */
	private IFile ruleFileResource;
	/**
	 * Chosen by rule type in init; its Settings are what doSave serializes.
	 */
	private AbstractRulePage rulePage;
	/**
	 * Receives focus in setFocus; assigned in createPartControl and replaceable through
	 * setScrolledContainer.
	 */
	private Composite scrolledContainer;
	
	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// The cast requires file-based input; any other IEditorInput throws ClassCastException
		// here, outside the try block, so it is not turned into a PartInitException.
		ruleFileResource = ((FileEditorInput) input).getFile();
		File ruleFile = ruleFileResource.getLocation().toFile();
		Settings ruleSettings = null;
		// Any failure while opening or parsing becomes a PartInitException, so the editor does not
		// open and site, input and part name are never set.
		try (FileInputStream fis = new FileInputStream(ruleFile)) {
			RulesConfigurationStubDeserializer deserializer = new RulesConfigurationStubDeserializer(EventTypesHelper.getEventTypeProvider(),EventTypesHelper.getTypeFactory());
			ruleSettings = deserializer.fromJson(fis);
		} catch (Exception e) {
			throw new PartInitException(e.getMessage(), e);
		}
		setSite(site);
		setInput(input);
		setPartName(ruleFileResource.getName());
		
		// The four numeric types share NumberPage and are told apart by the RuleType argument; any
		// type not listed gets DummyPage, and a null type would throw NullPointerException in the
		// switch.
		switch (ruleSettings.getType()) {
		case STRING:
			rulePage = new StringPage(this, ruleSettings);
			break;
		case INT32:
			rulePage = new NumberPage(this, ruleSettings, RuleType.INT32);
			break;
		case INT64:
			rulePage = new NumberPage(this, ruleSettings, RuleType.INT64);
			break;
		case FLOAT32:
			rulePage = new NumberPage(this, ruleSettings, RuleType.FLOAT32);
			break;
		case FLOAT64:
			rulePage = new NumberPage(this, ruleSettings, RuleType.FLOAT64);
			break;
		case TIME:
			rulePage = new TimePage(this, ruleSettings);
			break;
		case BOOLEAN:
			rulePage = new BooleanPage(this, ruleSettings);
			break;
		case BYTES:
			rulePage = new BytesPage(this, ruleSettings);
			break;
		case EVENT:
			rulePage = new EventPage(this, ruleSettings);
			break;
		case ARRAY:
			rulePage = new ArrayPage(this, ruleSettings);
			break;
		case ANY:
			rulePage = new AnyPage(this, ruleSettings);
			break;
		case MAP:
			rulePage = new MapPage(this, ruleSettings);
			break;
		default:
			rulePage = new DummyPage(this, ruleSettings);
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// One label column and one value column; the same count goes to the page and to
		// createEmptyRow so all rows line up.
		final int gridColumns = 2;

		// Compose for scrolling
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);

		// Create a container, which will be scrolled
		Composite container = new Composite(scrolledComposite, SWT.NONE);

		// Scroll the container
		scrolledComposite.setContent(container);

		// Set GridLayout for correct arrangement in EventRulePage
		GridLayout layout = new GridLayout();
		layout.numColumns = gridColumns;
		layout.verticalSpacing = 9;
		layout.horizontalSpacing = 9;
		layout.marginWidth = 9;
		layout.makeColumnsEqualWidth = false;
		layout.marginTop = 10;
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginBottom = 10;

		// This GridData only takes effect if the parent composite uses a GridLayout.
		GridData gridData = new GridData();
		gridData.verticalIndent = 10;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;

		scrolledComposite.setLayoutData(gridData);

		WidgetUtil.createBoldLabel(container, Messages.getMessage("DEVDEGM1063"),
				"com.zallador.events.generator.ruleeditor.label.rulename");
		WidgetUtil.createLabel(container,rulePage.getRuleName(), "com.zallador.events.generator.ruleeditor.text.rulename");

		WidgetUtil.createBoldLabel(container, Messages.getMessage("DEVDEGM1105"),
				"com.zallador.events.generator.ruleeditor.label.typename");

		// The label finally shows the serialized name from the type descriptor rather than
		// getRuleTypeName; the cast requires the descriptor to be an InternalTypeDescriptor.
		String dataType = rulePage.getRuleTypeName();

		Settings settings = rulePage.getSettings();
		dataType = ((InternalTypeDescriptor) settings.getTypeDescriptor()).getSerializedTypeName();

		WidgetUtil.createLabel(container, dataType, "com.zallador.events.generator.ruleeditor.label.typename");
		WidgetUtil.createEmptyRow(container, gridColumns);

		container.setLayout(layout);

		// With both expand flags, the content fills the viewport and scroll bars appear only when
		// the viewport is smaller than the minimum size.
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		// Event pages compute the minimum size before their content is created
		Point listSize =null;
		// In the EVENT branch computeSize sees only the header rows, so the minimum size set here
		// leaves out the page's widgets; the other branch measures after the page has built its
		// widgets.
		if (rulePage.getSettings().getType().equals(RuleType.EVENT)) {
		scrolledContainer = container;
		// -1 is SWT.DEFAULT, so this asks for the preferred size with no width or height hint.
		listSize = scrolledContainer.computeSize(-1, -1);
			scrolledComposite.setMinSize(listSize);
			rulePage.createPartControl(container, gridColumns);
		}else{
			rulePage.createPartControl(container, gridColumns);
			scrolledContainer = container;
			listSize = scrolledContainer.computeSize(-1, -1);
			scrolledComposite.setMinSize(listSize);
		}
	}

	/**
	 * Lets a page redirect where setFocus sends keyboard focus.
	 */
	public void setScrolledContainer(Composite composite){
	this.scrolledContainer = composite;
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		Settings ruleSettings = rulePage.getSettings();
		try {
			// Serializing into memory first means a serializer exception is thrown before the
			// FileOutputStream opens and truncates the file; a failure during writeTo can still
			// leave it partly written.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			new RulesConfigurationStubSerializer().toJson(ruleSettings, bos);
			try (FileOutputStream fos = new FileOutputStream(ruleFileResource.getLocation().toFile())) {
				bos.writeTo(fos);
			}
		} catch (Exception e) {
			// On failure the editor stays dirty, and cancelling the monitor tells the workbench
			// that the save did not complete.
			logger.error(Messages.getMessage("DEVDEGM1106"), e);
			if (monitor != null) {
				monitor.setCanceled(true);
			}
			return;
		}
		// The dirty flag is cleared only after a successful write. The refresh lets the workspace
		// see a change made through java.io; a refresh failure is only logged and the editor stays
		// clean.
		setDirty(false);
		try {
			ruleFileResource.getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			logger.error(Messages.getMessage("DEVDEGM1107"), e);
		}
	}

	@Override
	public boolean isDirty() {
		return isDirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		// Save As is disabled, which is why doSaveAs is left empty.
		return false;
	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public void setFocus() {
		scrolledContainer.setFocus();
	}

	/**
	 * Fires PROP_DIRTY even when the value is unchanged, so the workbench re-reads isDirty on
	 * every call.
	 */
	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}
	
	public IProject getProject() {
		return ruleFileResource.getProject();
	}

	/**
	 * The width hint is measured before setText, so it is the size of the empty bordered field,
	 * not of the number's text.
	 */
	public Text createNumberField(Composite container, XNumber number, String qftId, ModifyListener modifyListener) {
		Text field = WidgetUtil.createText(container, SWT.BORDER | SWT.SINGLE | SWT.RIGHT, qftId);
		GridData gd = new GridData();
		gd.widthHint = field.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		field.setLayoutData(gd);
		field.setText(number.toString());
		field.addModifyListener(modifyListener);
		return field;
	}
	
	/**
	 * The combo is read-only and its items come from comboViewerData, which may include a special
	 * entry for creating a new rule.
	 */
	public ComboViewer createRuleComboViewer(Composite container, final ComboViewerData comboViewerData) {
		final ComboViewer localruleComboViewer = WidgetUtil.createComboViewer(container,SWT.DROP_DOWN | SWT.READ_ONLY, comboViewerData.getQftId());
		localruleComboViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return (String) element;
			}
		});
		localruleComboViewer.setContentProvider(new ArrayContentProvider());
		localruleComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Selecting the create-new-rule entry asks comboViewerData to create a rule; a
				// null or empty name counts as cancelled, and the combo text goes back to the
				// stored value.
				int selectionIndex = localruleComboViewer.getCombo().getSelectionIndex();
				int createNewRuleIndex = getIndexOf(comboViewerData.getCreateNewRuleString(),
						localruleComboViewer.getCombo().getItems());

				if (createNewRuleIndex != -1 && selectionIndex == createNewRuleIndex) {
					String newRuleName = comboViewerData.createNewRule(localruleComboViewer);

					// No rule was created: restore the previous value
					if (newRuleName == null || newRuleName.isEmpty()) {
						String currentValue = comboViewerData.getCurrentValue();
						localruleComboViewer.getCombo().setText(currentValue);
						return;
					}

					// The new name goes at the top of the list, becomes the current value, marks
					// the editor dirty and opens an editor for the new rule.
					localruleComboViewer.insert(newRuleName, 0);
					localruleComboViewer.getCombo().setText(newRuleName);
					comboViewerData.setCurrentValue(newRuleName);
					setDirty(true);
					ResourceUtil.openEditorForRule(getProject(), localruleComboViewer.getCombo().getShell(), newRuleName);
				} else if (selectionIndex != -1) {
					comboViewerData.setCurrentValue(localruleComboViewer.getCombo().getItem(selectionIndex));
					setDirty(true);
				}

				// Runs after a real selection, after a new rule is created, or when the selection
				// index is -1, but not on the cancel path, which returns early.
				comboViewerData.validateAndCreateSettings();
			}

			// Linear search by equals, returning -1 when absent; for items ["a","b"] and
			// searchItem "b" it returns 1. A null searchItem would throw NullPointerException.
			private int getIndexOf(String searchItem, String[] items) {
				for (int index = 0; index < items.length; index++) {
					if (searchItem.equals(items[index])) {
						return index;
					}
				}
				return -1;
			}
		});

		// Each mouse press reloads the items from comboViewerData; the text is captured before
		// setInput and restored after, keeping the shown value across the reload.
		localruleComboViewer.getCombo().addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				String[] selectionItems = comboViewerData.getSelectionItems();
				String text = localruleComboViewer.getCombo().getText();
				localruleComboViewer.setInput(selectionItems);
				localruleComboViewer.getCombo().setText(text);
			}
		});
		// Initial fill; the text is set after setInput so the stored value is shown.
		String[] selectionItems = comboViewerData.getSelectionItems();
		localruleComboViewer.setInput(selectionItems);
		localruleComboViewer.getCombo().setText(comboViewerData.getCurrentValue());
		return localruleComboViewer;
	}
	
	@Override
	public void dispose() {
		// The page is disposed before the editor part itself.
		rulePage.dispose();
		super.dispose();
	}
}
