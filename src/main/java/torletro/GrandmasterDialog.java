/*
 * BaseDialog titled from master.title; it adds the button panel without any cancel button.
 */
package torletro;

class GrandmasterDialog extends BaseDialog {
	
	public GrandmasterDialog() {
		super(AppRenderer.instance.render("master.title"), false);
		add(buttonPanel);
	}
	 
}
