// Stand-ins for the ads SDK's Open Measurement bridge: the listener that receives the web view's
// messages hands them to the bridge's OmidMessageHandler.
package ads_mobile_sdk

class OmidBridge(@JvmField val handler: Any?)

class OmidWebMessageListener(@JvmField val bridge: Any?)
