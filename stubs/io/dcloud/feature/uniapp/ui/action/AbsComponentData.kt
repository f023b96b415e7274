// Stand-in for the uni-app host's component data, which the component only hands on.
package io.dcloud.feature.uniapp.ui.action

class AbsComponentData<T>
