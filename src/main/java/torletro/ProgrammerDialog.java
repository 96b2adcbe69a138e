/*
 * A dialog titled from "programmer.title" that adds the inherited button panel.
 */
package torletro;

class ProgrammerDialog extends BaseDialog {

    public ProgrammerDialog() {
        super( AppRenderer.instance.render("programmer.title"), false );
	add( buttonPanel );
    }
}
