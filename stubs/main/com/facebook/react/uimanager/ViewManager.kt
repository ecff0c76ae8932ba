// Stand-in for React Native's view manager type; the app registers none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
