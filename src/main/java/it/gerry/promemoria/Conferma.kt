package it.gerry.promemoria

// Una conferma: l'orario della voce, l'istante previsto e il momento
// in cui è stata confermata.
data class Conferma(val orario: String, val previsto: Long, val momento: Long)
