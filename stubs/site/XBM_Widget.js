// Page widgets: the app puts scanned or read values into a field by its id.
function PutValue(editor, value) {
    var xxField = document.getElementById(editor);
    if (xxField) {
        xxField.value = value;
    }
}

function OnJSBridgeReady() {
}
