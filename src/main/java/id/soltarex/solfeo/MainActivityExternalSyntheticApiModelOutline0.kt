package id.soltarex.solfeo
