// Stand-in for React Native's font manager: loads a font resource under its family name.
package com.facebook.react.common.assets

import android.content.Context
import android.graphics.Typeface

class ReactFontManager {
  private val fonts = mutableMapOf<String, Typeface>()

  fun addCustomFont(context: Context, fontFamily: String, fontId: Int) {
    fonts[fontFamily] = context.resources.getFont(fontId)
  }

  /** What text views ask for when a style names the family. */
  fun getTypeface(fontFamily: String): Typeface? = fonts[fontFamily]

  companion object {
    private val instance = ReactFontManager()

    @JvmStatic fun getInstance() = instance
  }
}
