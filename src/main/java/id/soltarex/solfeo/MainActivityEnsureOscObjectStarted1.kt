/*
 * Declares an empty class whose constructor is visible only within this module.
 */
package id.soltarex.solfeo

class MainActivityEnsureOscObjectStarted1 internal constructor() {}
