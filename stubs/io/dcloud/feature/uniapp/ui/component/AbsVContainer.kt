// Stand-in for the uni-app host's parent container, which the component only hands on.
package io.dcloud.feature.uniapp.ui.component

class AbsVContainer<T>
