/*
 * Non-programmer cancel dialog whose title the caller passes in, with isPin false.
 */
package torletro;

class KeyIssueDialog extends GenericInputDialog {
	public KeyIssueDialog(String title) {
		super(title, false, false);
	}
}
