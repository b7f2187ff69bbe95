// Stand-in for the Getui push SDK, which no registry serves: a notification that arrived or
// was clicked, given to GTIntentService.onNotificationMessageArrived/Clicked.
// The app reads none of its members, and this stand-in has no server to receive messages from.
package com.igexin.sdk.message;

public class GTNotificationMessage {

    public GTNotificationMessage() {
    }
}
