// Shared page script: the app calls this back with the result of a payment.
function PayCallbackExec(nState) {
    document.title = 'Pay ' + nState;
}
