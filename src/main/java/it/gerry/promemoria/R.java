package it.gerry.promemoria;

public final class R {
  private R() {}
}
