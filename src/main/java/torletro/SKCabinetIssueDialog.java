package torletro;

/**
 *  Input dialog for issuing a key from a single-key cabinet.
 *
 */

class SKCabinetIssueDialog extends GenericInputDialog {

    public SKCabinetIssueDialog() {
        // The title text comes from the locker.title key, rendered at construction.
        super( AppRenderer.instance.render("locker.title"), false, false );
    }
}
