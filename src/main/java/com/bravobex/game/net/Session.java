package com.bravobex.game.net;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;

import unnamed.MatchStats;
import unnamed.Localizer;
import unnamed.Texts;

/** A connected lobby/room session: the latest server state plus the polled packets. */
public class Session {
    public final GameClient client;
    public final int myId;

    /** Latest snapshot of the room. */
    public final Network.LobbyState lobby = new Network.LobbyState();
    public final IntMap<Network.PlayerInfo> players = new IntMap<>();
    public final Array<String> chat = new Array<>();

    /** Remaining match time, updated from join, match-start and score packets. */
    public float timeLeft;

    /** Clan-war team names [team1, team2], or null when the room has none. */
    public final String[] teamNames;

    /** Set when a match ends. */
    public Network.MatchEnd result;

    /** Whether the player who last left was kicked. */
    public boolean leftKicked;

    public final MatchStats rewards = new MatchStats();
    public int startXp;
    public int bestStreak;
    public Network.PlayerInfo me() { return players.get(myId); }

    public AccountNetwork.MatchBoxes boxes;

    /** The name of a player who left during the last {@link #poll()}, or null. */
    public String leftName;

    /** True when the last {@link #poll()} saw a player who was not yet in the room. */
    public boolean newPlayer;

    /** True when the room has clan-war team names. */
    public boolean clanWar() { return teamNames != null; }

    /** Closes the backing connection. */
    public void close() { client.close(); }

    public Session(GameClient client, Network.JoinResponse joined) {
        this.client = client;
        this.myId = joined.yourId;
        lobby.state = joined.state;
        lobby.map = joined.map;
        lobby.mode = joined.mode;
        lobby.scoreLimit = joined.scoreLimit;
        this.lobby.timeLimit = joined.timeLimit;
        this.lobby.autoAim = joined.autoAim;
        // A non-positive owner id becomes -1, so isOwner() never matches it while no owner is set.
        this.lobby.ownerId = joined.ownerId > 0 ? joined.ownerId : -1;
        this.lobby.roomName = joined.roomName;
        this.lobby.maxPlayers = joined.maxPlayers;
        this.timeLeft = joined.timeLeft;
        // Team names are kept only as an exact pair; any other shape yields null, so clanWar() is
        // false and teamName() falls back to the default texts.
        this.teamNames = (joined.teamNames != null && joined.teamNames.length == 2) ? joined.teamNames : null;
        setPlayers(joined.players);
    }

    private void setPlayers(Network.PlayerInfo[] list) {
        // Replaces the whole roster; a null list leaves the room empty.
        players.clear();
        if (list != null) for (Network.PlayerInfo p : list) players.put(p.id, p);
    }

    /** True when this client owns the room. */
    public boolean isOwner() {
        return lobby.ownerId == myId;
    }

    /** Match-start packet built from the current lobby settings and players. */
    public Network.MatchStart match(float timeLeft) {
        Network.MatchStart ms = new Network.MatchStart();
        ms.map = lobby.map;
        ms.mode = lobby.mode;
        ms.scoreLimit = lobby.scoreLimit;
        ms.timeLimit = lobby.timeLimit;
        ms.autoAim = lobby.autoAim;
        ms.timeLeft = timeLeft;
        ms.players = players.values().toArray().toArray(Network.PlayerInfo.class);
        return ms;
    }

    public String name(int playerId) {
        return Network.displayName(players.get(playerId));
    }

    /** Polls one inbound packet, applies it to the local state and returns it. */
    public Object poll() {
        Object p = client.poll();
        // Reset on every call, so these flags describe only the packet just polled.
        leftName = null;
        newPlayer = false;
        if (p instanceof Network.LobbyState) {
            Network.LobbyState l = (Network.LobbyState) p;
            lobby.state = l.state;
            lobby.roomName = l.roomName;
            lobby.map = l.map;
            lobby.mode = l.mode;
            lobby.scoreLimit = l.scoreLimit;
            lobby.timeLimit = l.timeLimit;
            lobby.maxPlayers = l.maxPlayers;
            lobby.autoAim = l.autoAim;
            lobby.ownerId = l.ownerId;
            setPlayers(l.players);
        } else if (p instanceof Network.MatchStart) {
            Network.MatchStart m = (Network.MatchStart) p;
            // Lobby state becomes 1 while a match runs and 2 after it ends.
            lobby.state = Network.STATE_PLAYING;
            lobby.map = m.map;
            lobby.mode = m.mode;
            lobby.scoreLimit = m.scoreLimit;
            lobby.timeLimit = m.timeLimit;
            lobby.autoAim = m.autoAim;
            timeLeft = m.timeLeft;
            setPlayers(m.players);
        } else if (p instanceof Network.ScoreUpdate) {
            timeLeft = ((Network.ScoreUpdate) p).timeLeft;
        } else if (p instanceof Network.MatchEnd) {
            result = (Network.MatchEnd) p;
            lobby.state = Network.STATE_ENDED;
            setPlayers(result.players);
        } else if (p instanceof Network.PlayerInfo) {
            Network.PlayerInfo info = (Network.PlayerInfo) p;
            // Checked before the put, so a repeated PlayerInfo for a known id updates it without
            // flagging a new player.
            newPlayer = !players.containsKey(info.id);
            players.put(info.id, info);
        } else if (p instanceof Network.PlayerLeft) {
            // An unknown id leaves leftName null but still updates leftKicked.
            Network.PlayerInfo old = players.remove(((Network.PlayerLeft) p).id);
            leftName = old != null ? old.name : null;
            leftKicked = ((Network.PlayerLeft) p).kicked;
        } else if (p instanceof Network.PingUpdate) {
            Network.PingUpdate pu = (Network.PingUpdate) p;
            // Pings are read in parallel with ids; ids not in the room are skipped.
            for (int i = 0; i < pu.ids.length; i++) {
                Network.PlayerInfo info = players.get(pu.ids[i]);
                if (info != null) info.ping = pu.pings[i];
            }
        } else if (p instanceof Network.ChatMessage) {
            Network.ChatMessage c = (Network.ChatMessage) p;
            chat.add(name(c.playerId) + ": " + c.text);
            // Chat keeps at most the 30 newest lines, dropping the oldest.
            if (chat.size > 30) chat.removeIndex(0);
        }
        return p;
    }

    public void send(Object pkt) {
        client.sendTCP(pkt);
    }

    // === clan-war helpers ===

    public String teamName(int team) {
        // Any team other than 1 falls back to the team-2 text.
        if (teamNames != null && (team == 1 || team == 2) && teamNames[team - 1] != null) return teamNames[team - 1];
        return Texts.resolve(team == 1 ? "TXT_TEAM1" : "TXT_TEAM2");
    }

    /** Short team label: the leading "[TAG]" of a clan team name, else the full name. */
    public String teamShort(int team) {
        String full = teamName(team);
        if (teamNames == null) return full;
        int end = full.indexOf(']');
        // "[AB] Foo" gives "[AB]"; a name without a leading "[" or with no "]" is returned whole.
        return full.startsWith("[") && end > 0 ? full.substring(0, end + 1) : full;
    }

    public String teamWinText(int team) {
        if (teamNames == null) return Texts.resolve(team == 1 ? "TXT_TEAM1WIN" : "TXT_TEAM2WIN");
        return Localizer.localize(teamName(team) + " VENCEU", teamName(team) + " WINS");
    }
}
