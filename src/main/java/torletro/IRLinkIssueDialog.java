/*
 * Non-programmer cancel dialog titled from the irlink.title resource, with isPin false.
 */
package torletro;

class IRLinkIssueDialog extends GenericInputDialog {
	
	public IRLinkIssueDialog() {
		super(AppRenderer.instance.render("irlink.title"), false, false);
	}
	
}
