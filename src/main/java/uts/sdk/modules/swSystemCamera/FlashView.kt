package uts.sdk.modules.swSystemCamera

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

// The flash button. Its art is missing: a plain placeholder, one solid amber circle with the word "Flash".
class FlashView(context: Context) : TextView(context) {
	init {
		text = "Flash"
		textSize = 7f
		gravity = Gravity.CENTER
		setTextColor(Color.BLACK)
		background = GradientDrawable().apply {
			shape = GradientDrawable.OVAL
			setColor(Color.rgb(255, 193, 7))
		}
	}
}
