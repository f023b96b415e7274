// Stand-in for the uni-app host's native component base: the constructor the component calls, the view
// it loads, the hook before its removal, and $emit delivering events to the listener that the page registers.
package io.dcloud.uts.component

import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
	instance: UniSDKInstance,
	parent: AbsVContainer<*>,
	componentData: AbsComponentData<*>
) {
	// The page's event listener: event type and detail.
	var eventListener: ((String, Any?) -> Unit)? = null

	abstract fun NVLoad(): T

	// Called by the host before it removes the component.
	open fun NVBeforeUnload() {}

	fun `$emit`(type: String, detail: Any?) {
		eventListener?.invoke(type, detail)
	}
}
