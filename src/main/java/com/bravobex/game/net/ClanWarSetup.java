package com.bravobex.game.net;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Configuracao de uma partida de guerra de cla: os times e os tempos. */
public final class ClanWarSetup {

    /** Espera pelos jogadores, em segundos. */
    public float joinWait = 90;
    /** Contagem regressiva antes do inicio, em segundos. */
    public float countdown = 5;
    /** Tempo, em segundos, para a derrota por W.O. */
    public float forfeitAfter = 30;

    /** Time de cada participante, pela chave da conta (sem espacos nas pontas, em minusculas). */
    public final Map<String, Integer> teams = new ConcurrentHashMap<>();
    /** Nome do cla de cada time. */
    public final String[] names = new String[2];

    /** O time do participante, ou 0 se ele nao esta em nenhum. */
    public int teamOf (String key) {
        // The key is trimmed and lowercased like the keys in teams. Null or unknown gives 0, so
        // real team numbers must not be 0.
        Integer team = key == null ? null : teams.get(key.trim().toLowerCase(Locale.ROOT));
        return team == null ? 0 : team;
    }
}
