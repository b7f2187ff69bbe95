// Stand-in for the Getui push SDK, which no registry serves: a pass-through data message,
// given to GTIntentService.onReceiveMessageData.
// The app reads none of its members, and this stand-in has no server to receive messages from.
package com.igexin.sdk.message;

public class GTTransmitMessage {

    public GTTransmitMessage() {
    }
}
