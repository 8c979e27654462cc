package id.soltarex.solfeo

object MainActivitySaveState11 : (Boolean) -> CharSequence {
    override fun invoke(b: Boolean): CharSequence = if (b) "1" else "0"
}
