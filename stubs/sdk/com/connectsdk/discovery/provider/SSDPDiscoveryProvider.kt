// Stand-in for ConnectSDK's SSDP discovery provider (the SDK can't be had here): the app only names the type.
package com.connectsdk.discovery.provider

class SSDPDiscoveryProvider
