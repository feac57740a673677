/*
 * Loads six shared view animations once, on first use of the class: slide in and out to the right,
 * fade in and out, and slide down and up.
 */
package cn.zalnevik.util;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.zalnevik.App;
import cn.zalnevik.R;

public class Animations {
	/**
	 * These are static finals, so App.getAppContext() must already return a context when this
	 * class first loads, and every caller shares the same Animation instances.
	 */
	public static final Animation pushInAnimation = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.anim_slide_in_right);
	public static final Animation pushOutAnimation = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.anim_slide_out_right);
	public static final Animation fadeInAnimation = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.anim_fade_in);
	public static final Animation fadeOutAnimation = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.anim_fade_out);

	public static final Animation topIn = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.anim_slide_down);
	public static final Animation topOut = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.anim_slide_up);
}
