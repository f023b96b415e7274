// Stand-in for the uni-app host's page instance, which the component only hands on.
package io.dcloud.feature.uniapp

class UniSDKInstance
