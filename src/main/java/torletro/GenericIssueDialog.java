/*
 * Non-programmer cancel dialog titled from the generic.title resource, with isPin false.
 */
package torletro;

class GenericIssueDialog extends GenericInputDialog {
	
	public GenericIssueDialog() {
		super(AppRenderer.instance.render("generic.title"), false, false);
	}
	
}
