// Stand-in for the uni-app host's annotation that marks a method the page's script may call.
package com.taobao.weex.annotation

@Retention(AnnotationRetention.RUNTIME)
annotation class JSMethod(val uiThread: Boolean = true)
