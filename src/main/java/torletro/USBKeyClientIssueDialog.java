/*
 * A GenericInputDialog titled with the rendered irlink.title text, both flags false.
 */
package torletro;

class USBKeyClientIssueDialog extends GenericInputDialog {
	public USBKeyClientIssueDialog() {
		super(AppRenderer.instance.render("irlink.title"),false,false);
	}
}
