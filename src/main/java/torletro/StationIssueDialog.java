/*
 * An input dialog titled from "station.title", passing false twice.
 */
package torletro;

class StationIssueDialog extends GenericInputDialog {

    public StationIssueDialog() {
        super( AppRenderer.instance.render("station.title"), false, false );
    }
}
