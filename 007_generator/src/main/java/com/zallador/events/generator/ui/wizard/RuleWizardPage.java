/*
 * Builds a wizard page where the user picks a project from a combo and fills in a rule definition.
 * The page hosts a RuleDefinitionSubPage, which reports back through callbacks to this page's
 * updateStatus and dialogChanged. Each combo change or sub-page change re-runs dialogChanged,
 * which sets the error message and page completeness. getProjectName reads the combo, so it and
 * any callback that calls it only work after createControl has built the combo.
 */
package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.util.ResourceUtil;
import com.zallador.events.generator.ui.util.WidgetUtil;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for creating a new rule: lets the user pick a project and
 * fill in the rule definition.
 */
public class RuleWizardPage extends WizardPage {

  /**
   * Read only in createControl, to choose the project shown at first.
   */
  private IStructuredSelection selection;
  private RuleDefinitionSubPage ruleDefinitionSubPage;
  private ComboViewer projectComboViewer;


  /**
   * Constructor for RuleWizardPage.
   * 
   * @param selection the current selection, used to preselect a project
   */
  public RuleWizardPage(IStructuredSelection selection) {
    super("");
    super.setTitle(Messages.getMessage("DEVDEGM1061"));
    super.setDescription(Messages.getMessage("DEVDEGM1062"));
    this.selection = selection;
    
    // The callbacks route status and change events from the sub-page to this page. This keeps one
    // place that decides whether the page is complete.
    ruleDefinitionSubPage = new RuleDefinitionSubPage(new RuleDefinitionSubPage.Callbacks() {
      @Override
      public void updateStatus(String message) {
        RuleWizardPage.this.updateStatus(message);
      }
      
      @Override
      public void dialogChanged() {
        RuleWizardPage.this.dialogChanged();
      }

      @Override
      public List<String> getOtherRuleNames() {
        // Resolves the project from the combo's current text. The sub-page can then check a rule
        // name against the other names in that project.
        IProject project = ResourceUtil.getProjectForName(getProjectName());
        return ResourceUtil.getOtherRuleNames(project);
      }
    });
  }

  /**
   * Ensures that a project is selected and the rule definition is valid.
   */
  protected void dialogChanged() {
    String projectString = getProjectName();
    // The project check runs before the sub-page is validated, so a missing project is the error
    // shown even if the definition is also invalid.
    if (projectString == null || projectString.isEmpty()) {
      updateStatus(Messages.getMessage("DEVDEGM1054"));
      return;
    }
    
    // On failure this returns without clearing the status, so the error message and incomplete
    // state already set stay in place.
    if (!ruleDefinitionSubPage.validate()) {
      return;
    }
    
    updateStatus(null);
  }

  protected void updateStatus(String message) {
    setErrorMessage(message);
    // A null message clears the error and marks the page complete. Any non-null message keeps the
    // page incomplete.
    setPageComplete(message == null);
  }

  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NULL);
    GridLayout layout = new GridLayout();
    container.setLayout(layout);
    // This still takes effect after setLayout, because the container holds this same layout
    // object.
    layout.numColumns = 2;

    WidgetUtil.createLabel(container,
        Messages.getMessage("DEVDEGM1053"),
        "com.zallador.events.generator.rulewizard.label.project");
    projectComboViewer =  WidgetUtil.createComboViewer(container,
        SWT.DROP_DOWN | SWT.READ_ONLY,
        "com.zallador.events.generator.rulewizard.combo.project");
    projectComboViewer.getCombo().setLayoutData(
        WidgetUtil.multiCell(GridData.FILL_HORIZONTAL, 1));
    
    projectComboViewer.setLabelProvider(new LabelProvider() {
      public String getText(Object element) {
        return ((IProject)element).getName();
      }
    });
    projectComboViewer.setContentProvider(new ArrayContentProvider());
    List<IProject> projects =
        ResourceUtil.getAllAccessibleProjectsInWorkspace(
            "com.zallador.events.generator.nature");
    // ArrayContentProvider shows each array element, and the label provider above shows each
    // project by its name.
    projectComboViewer.setInput(projects.toArray());

    IProject project = ResourceUtil.getDefaultProject(selection);
    if (project != null) {
      // On a read-only SWT combo, setText only shows text that matches one of the listed projects.
      projectComboViewer.getCombo().setText(project.getName());
    }
      
    projectComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        dialogChanged();
      }
    });
    
    ruleDefinitionSubPage.createControl(container);
    // Runs once before setControl, so the page opens with an error shown when no project is
    // chosen.
    dialogChanged();
    setControl(container);
  }

  public String getProjectName() {
    // On a read-only combo this is an empty string while nothing is selected, which dialogChanged
    // treats as missing.
    return projectComboViewer.getCombo().getText();
  }
  
  public RuleDefinitionData getPageData() {
    return this.ruleDefinitionSubPage.getRuleData();
  }
}
