// Stand-in for ConnectSDK's launch session (the SDK can't be had here): the app only names the type.
package com.connectsdk.service.sessions

class LaunchSession
