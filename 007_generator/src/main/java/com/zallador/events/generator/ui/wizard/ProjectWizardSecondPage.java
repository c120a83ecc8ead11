package com.zallador.events.generator.ui.wizard;

import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.util.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * One page per selected event type; it holds a rate definition sub page and leaves previous and
 * next to the wizard by pageIndex.
 */
@SuppressWarnings("synthetic-access")
public class ProjectWizardSecondPage extends WizardPage {

	private String typename;

	/** The sub page holding the rate definition controls */
	private RateDefinitionSubPage rateDefinitionSubPage;

	/**
	 * Set by the wizard through setPageIndex; until then it is 0.
	 */
	private int pageIndex;

	/**
	 * Create a new wizard page for the Wizard.
	 * 
	 * @param typename the type name for which to gather rate information
	 */
	public ProjectWizardSecondPage(String typename) {
		super(""); //$NON-NLS-1$
		super.setTitle(Messages.getMessage("DEVDEGM1012")); //$NON-NLS-1$
		super.setDescription(Messages.getMessage("DEVDEGM1013")); //$NON-NLS-1$
		this.typename = typename;

		// The sub page reports its validation through these callbacks into this page's status.
		rateDefinitionSubPage = new RateDefinitionSubPage(new RateDefinitionSubPage.Callbacks() {
			public void updateStatus(String message) {
				ProjectWizardSecondPage.this.updateStatus(message);
			}

			public void dialogChanged() {
				ProjectWizardSecondPage.this.dialogChanged();
			}

			public List<String> getOtherRateNames() {
				List<String> result = new ArrayList<String>();
				// Collects the rate names of every other page, skipping this one by identity;
				// pages that kept the default contribute "".
				for (ProjectWizardSecondPage p : getMyWizard().getAllPages()) {
					if (p == ProjectWizardSecondPage.this)
						continue;

					RateDefinitionData pageData = p.getPageData();
					result.add(pageData.rateName);
				}
				return result;
			}
		});

		// Start creation with default settings being accepted
		rateDefinitionSubPage.acceptEmptySettings();
	}

	public String getTypeName() {
		return typename;
	}

	public RateDefinitionData getPageData() {
		return rateDefinitionSubPage.getRateData();
	}

	public void setPageIndex(int index) {
		this.pageIndex = index;
	}

	/**
	 * Create the UI for this page.
	 * 
	 * @param parent the parent composite
	 */
	public void createControl(Composite parent) {
		final Composite container = new Composite(parent, SWT.NULL);
		final GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 2;

		Label typelabel = WidgetUtil.createLabel(container, Messages.getMessage("DEVDEGM1018"), //$NON-NLS-1$
				"com.zallador.events.generator.genwizard.label.typename");
		typelabel.setLayoutData(WidgetUtil.multiCell(1));
		Text typeNameField = WidgetUtil.createText(container, SWT.BORDER | SWT.SINGLE,
				"com.zallador.events.generator.genwizard.text.typename");
		// Shows the type name read-only; the tooltip repeats it.
		typeNameField.setText(typename);
		typeNameField.setToolTipText(typename);
		typeNameField.setEditable(false);
		typeNameField.setLayoutData(WidgetUtil.multiCell(GridData.FILL_HORIZONTAL, 1));

		// The sub page adds its controls to the same two-column container.
		rateDefinitionSubPage.createControl(container);

		setControl(container);
	}

	/**
	 * Validates the rate definition page.
	 */
	private void dialogChanged() {
		// Only a passing validation clears the message and marks the page complete; on failure
		// this method changes nothing.
		if (!rateDefinitionSubPage.validate())
			return;

		updateStatus(null);
	}

	/**
	 * @param message the new status message. If not null, completeness of this page
	 *            is cleared and the given message displayed.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	/**
	 * Validation call before showing.
	 * 
	 * @param visible
	 */
	@Override
	public void setVisible(boolean visible) {
		// Validates each time the page is shown, since the rate names on other pages may have
		// changed.
		if (visible) {
			dialogChanged();
		}

		super.setVisible(visible);
	}

	/**
	 * This page can flip to next if it's <strong>finished</strong> and is not the
	 * last page.
	 */
	@Override
	public boolean canFlipToNextPage() {
		final ProjectWizard wiz = (ProjectWizard) getWizard();
		// The last page never allows Next, even when complete.
		return isPageComplete() && !wiz.isLastPage(pageIndex);
	}

	@Override
	public IWizardPage getPreviousPage() {
		// Navigation follows the wizard's page order by index, not the order pages were added.
		return getMyWizard().getPreviousPage(pageIndex);
	}

	@Override
	public IWizardPage getNextPage() {
		return getMyWizard().getNextPage(pageIndex);
	}

	private ProjectWizard getMyWizard() {
		return (ProjectWizard) getWizard();
	}
}
