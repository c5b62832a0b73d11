package it.gerry.promemoria

// Una sveglia: l'orario "HH:mm", i giorni della settimana come bit
// (lunedì = 1 ... domenica = 64), le date esplicite e i giorni da saltare (ISO).
data class Sveglia(val orario: String, val giorni: Int, val date: List<String>, val salta: List<String>)
