// Stand-in for the Getui push SDK, which no registry serves: the result of a command such as
// setTag, given to GTIntentService.onReceiveCommandResult.
// The app reads none of its members, and this stand-in has no server to receive messages from.
package com.igexin.sdk.message;

public class GTCmdMessage {

    public GTCmdMessage() {
    }
}
