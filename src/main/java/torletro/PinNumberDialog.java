/*
 * An input dialog titled from "pin.title", passing false, then true.
 */
package torletro;

class PinNumberDialog extends GenericInputDialog {

    public PinNumberDialog() {
        super( AppRenderer.instance.render("pin.title"), false, true );
    }
}
