// Stand-in for the tap terminal SDK (com.fenvevo.tapi.sdk), which no registry serves: the SDK's link state.
package com.fenvevo.tapi.sdk.core.state

enum class TapiSDKState { Connecting, Online, Unavailable }
