package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Disposable;
import com.bravobex.game.net.AccountNetwork;

/**
 * Popup de perfil de jogador. A ficha é pedida ao servidor de contas pelo nick (ou
 * recebida já pronta) e o popup fecha por toque no fundo ou no botão X.
 *
 * Botões: Amizade, Clã, Denunciar e, quando há ação de expulsão, EXPULSAR. Mostra as
 * estatísticas, as armas do cofre selecionado (BAG1/BAG2, o segundo só quando o perfil
 * o tem) e, fora do jogo, o personagem com a primeira arma do cofre.
 */
final class ProfilePopup implements Disposable {

    /**
     * Services the popup needs from its owner: UI, network, popup creation and removal, and
     * sounds.
     */
    interface Host {
        HudRenderer getUi();

        MainGame getNetwork();

        /**
         * The returned node has the first path's widget as child 0 and the second's as child 1.
         */
        Widget createPopup(String... creationPath);

        boolean isNodeVisible(Widget node);

        /**
         * onClosed may be null; when present it runs after the node is removed.
         */
        void removeNode(Widget node, Runnable onClosed);

        void playSound(String key);

        /**
         * Called after a clan invite is sent; by default it does nothing.
         */
        default void afterAction() {
        }
    }

    /**
     * weaponSlotPaths, defaultWeapons and slotIcons are indexed by the same slot number and must
     * stay the same length (4).
     */
    private static final String[] weaponSlotPaths = { "Userinfo/WeaponSlot1", "Userinfo/WeaponSlot2",
            "Userinfo/WeaponSlot3", "Userinfo/WeaponSlot4" };
    /** fallbacks exibidos quando o servidor não mandou nada para o slot. */
    private static final String[] defaultWeapons = { "M4A1", null, "KNIFE AR7", null };
    /** ícones F_* do atlas MenuUI por slot, usados quando a arma não tem sprite. */
    private static final String[] slotIcons = { "F_GUN_RIFFLE", "F_GUN_PISTOL", "F_MELEE", "F_GRENADE" };

    private final Host host;
    private final boolean inGame;

    private Widget popup;
    private Widget body, content, waitIcon;
    private Widget weaponBag;
    private Widget followButton, clanButton, reportButton;
    private Runnable onDone;
    private String nick;
    private AccountNetwork.PlayerProfile profile;
    private float timeout;
    private boolean reported;
    /** cofre selecionado na área de armas (0 = BAG1, 1 = BAG2). */
    private int bagIndex;
    /** último estado de amizade renderizado por refreshFollowButton
     *  ({@code Integer.MIN_VALUE} = nunca renderizado). */
    private int friendState = Integer.MIN_VALUE;
    private WeaponScene characterView;
    private Widget characterCanvas;

    ProfilePopup(Host host, boolean inGame) {
        this.host = host;
        this.inGame = inGame;
    }

    void close() {
        Widget current = popup;
        if (current == null) return;
        // popup is cleared before removeNode, so a second close from a callback returns early.
        // Clearing profile also stops update from refreshing the follow button.
        popup = null;
        profile = null;
        host.removeNode(current, null);
        if (characterView != null) {
            characterView.dispose();
            characterView = null;
        }
    }

    /** Desenha o personagem no character canvas enquanto o popup está aberto e visível;
     *  limpa o depth buffer antes. */
    void render() {
        if (characterView == null || characterCanvas == null) return;
        if (!isVisible()) return;
        // A zero width means the canvas has not been laid out yet.
        if (characterCanvas.width <= 0) return;
        // Only depth is cleared, so the 3D character is not hidden by depth values from earlier
        // draws while the UI color stays.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        characterView.renderAt(host.getUi(), characterCanvas.posX, characterCanvas.posY,
                characterCanvas.width, characterCanvas.height);
    }

    /** popup aberto neste instante (popup != null). */
    boolean isOpen() {
        return popup != null;
    }

    /** popup na árvore da UI e visível. Sem popup reflete {@code false}. */
    boolean isVisible() {
        return popup != null && host.isNodeVisible(popup);
    }

    @Override
    public void dispose() {
        if (characterView != null) characterView.dispose();
        characterView = null;
    }

    /** Pede a ficha do jogador ao servidor de contas e abre o popup com o spinner.
     *  {@code onDone} (opcional) vira a ação do botão EXPULSAR quando o perfil não é o
     *  próprio. Sem conexão com a conta só avisa. */
    void openByNick(String nick, Runnable onDone) {
        MainGame net = host.getNetwork();
        if (net.accountClient == null || !net.accountClient.loggedIn()) {
            showMessage(Localizer.localize("Sem conexão com o servidor de contas.", "No connection to the account server."));
            return;
        }
        // The popup is opened before the request is sent. open also resets profile to null, so
        // update starts polling for the reply.
        open(nick, onDone);
        AccountNetwork.GetProfile gp = new AccountNetwork.GetProfile();
        gp.nick = nick;
        net.accountClient.send(gp);
        timeout = 6f; // failsafe: se a ficha não chegar em 6s, fecha com aviso
    }

    /** Abre o popup já preenchido a partir de uma ficha em mãos. {@code onDone} como em
     *  {@link #openByNick}. */
    void openProfile(AccountNetwork.PlayerProfile ficha, Runnable onDone) {
        // The ficha goes straight in, so there is no spinner wait and no server deadline.
        open(ficha.nick, onDone);
        fillProfile(ficha);
    }

    /** Enquanto a ficha não chega, consome a resposta do servidor, conta o prazo e gira o
     *  spinner; depois, mantém o botão de amizade e o personagem atualizados. */
    void update(float delta) {
        if (popup == null) return;
        MainGame net = host.getNetwork();
        if (profile == null) {
            AccountNetwork.PlayerProfile received = net.accountClient == null ? null
                    : net.accountClient.takePlayerProfile();
            // ficha de outro nick é ignorada e o prazo segue correndo
            boolean matches = received != null && (nick == null || received.nick == null
                    || nick.equalsIgnoreCase(received.nick) || !received.ok);
            // A failed reply (ok false) counts as a match whatever nick it carries, so any failure
            // closes the popup as "not found". A successful reply must carry the requested nick
            // (case ignored) or no nick.
            if (matches && received.ok) {
                fillProfile(received);
            } else if (matches) {
                close();
                showMessage(Localizer.localize("Jogador não encontrado.", "Player not found."));
                return;
            } else if ((timeout -= delta) <= 0f) {
                close();
                showMessage(Localizer.localize("O servidor não respondeu. Tente de novo.",
                        "The server did not answer. Try again."));
                return;
            }
            // At 360 degrees per second the spinner makes one full turn each second.
            if (waitIcon != null) waitIcon.rotation -= delta * 360f;
        } else {
            refreshFollowButton();
            if (characterView != null) characterView.update(delta);
        }
    }

    /** Esqueleto do popup com spinner. */
    private void open(String nick, Runnable onDone) {
        // A popup that is already open is closed first, which also disposes the character view;
        // fillProfile creates a new one.
        if (popup != null) close();
        this.nick = nick;
        this.onDone = onDone;
        profile = null;
        reported = false;
        bagIndex = 0;
        // The sentinel is reset so the new popup's follow button is always drawn at least once.
        friendState = Integer.MIN_VALUE;
        popup = host.createPopup(inGame ? "Userinfo/BGIG" : "Userinfo/BG", inGame ? "Userinfo/PopupIG" : "Userinfo/Popup");
        // createPopup returns the background as child 0 and the popup body as child 1, in argument
        // order.
        body = popup.children.get(1);
        body.setTextOf("Title", Texts.resolve("TXT_USER_INFOMATION"));
        waitIcon = body.findChild("WaitIcon");
        popup.children.get(0).onClick = this::onBackgroundTap;
        // The body gets its own no-op handler. The background handler still checks the touch
        // against the body bounds itself.
        body.onClick = this::ignoreBodyTap;
        // botão X; tocar fora do corpo também fecha (onBackgroundTap)
        Widget closeBtn = addChild(inGame ? "Userinfo/CloseIG" : "Userinfo/Close", body);
        closeBtn.onClick = this::closeFromButton;
        content = addChild(inGame ? "Userinfo/ContentIG" : "Userinfo/Content", body);
        content.visible = false;
        // preview do personagem — só fora do jogo
        characterCanvas = inGame ? null : addChild("Userinfo/CharacterCanvas", body);
        host.playSound("sfx_igm_pause");
    }

    private void onBackgroundTap() {
        // Touch coordinates are in screen pixels and body bounds are in design units, so the point
        // is converted before the test.
        float touchX = host.getUi().pixelToDesignWidth(Gdx.input.getX());
        float touchY = host.getUi().pixelToDesignY(Gdx.input.getY());
        if (!body.contains(touchX, touchY)) closeFromButton();
    }

    private void ignoreBodyTap() {
    }

    private void closeFromButton() {
        host.playSound("sfx_menu_back_popup");
        close();
    }

    private void confirmClanJoin(AccountNetwork.PlayerProfile ficha) {
        confirm(Localizer.localize("Pedir para entrar no clã " + clanLabel(ficha) + "?", "Ask to join the clan " + clanLabel(ficha) + "?"),
                () -> joinClan(ficha));
    }

    private void joinClan(AccountNetwork.PlayerProfile ficha) {
        sendClanJoin(ficha.clanId);
    }

    private void confirmReport(AccountNetwork.PlayerProfile ficha) {
        confirm(Localizer.localize("Denunciar " + ficha.nick + "? A denúncia vai para a equipe do jogo.", "Report " + ficha.nick + "? The report goes to the game staff."),
                () -> reportPlayer(ficha));
    }

    private void reportPlayer(AccountNetwork.PlayerProfile ficha) {
        sendReport(ficha);
    }

    private void confirmUnfriend(AccountNetwork.PlayerProfile ficha) {
        confirm(Localizer.localize("Desfazer a amizade com \"" + ficha.nick + "\"?", "Unfriend \"" + ficha.nick + "\"?"),
                () -> removeFriend(ficha));
    }

    private void removeFriend(AccountNetwork.PlayerProfile ficha) {
        removeFriendById(ficha.id);
    }

    private void sendFriendRequest(AccountNetwork.PlayerProfile ficha) {
        sendFriendRequestByNick(ficha.nick);
    }

    private void acceptFriend(AccountNetwork.PlayerProfile ficha) {
        acceptFriendById(ficha.id);
    }

    private void cancelFriendRequest(AccountNetwork.PlayerProfile ficha) {
        removeFriendById(ficha.id);
    }

    private void selectFirstBag() {
        selectBag(0);
    }

    private void selectSecondBag() {
        selectBag(1);
    }

    private void confirmKick(AccountNetwork.PlayerProfile ficha, Runnable kickAction) {
        confirm(Localizer.localize("Expulsar " + ficha.nick + " da sala? Ele não consegue entrar de novo nesta sala.",
                "Kick " + ficha.nick + " from the room? They can't join this room again."), () -> kickAndClose(kickAction));
    }

    private void kickAndClose(Runnable kickAction) {
        close();
        // The profile popup is closed before the kick action runs, so the action never finds this
        // popup still open.
        kickAction.run();
    }

    /** Confirmação SIM/NÃO (MessageBox/YES+NO); a ação roda ao fechar a caixa pelo SIM. */
    private void confirm(String text, Runnable action) {
        Widget mb = host.createPopup("MessageBox/BG", "MessageBox/Popup");
        Widget root = mb.children.get(1);
        Widget msg = root.findChild("Message");
        if (msg != null) msg.wrapText = true;
        root.setTextOf("Message", text);
        Widget yes = addChild("MessageBox/YES", root);
        Widget no = addChild("MessageBox/NO", root);
        // The action is passed as removeNode's onClosed, so it runs only after the box has been
        // removed, and only on YES.
        yes.onClick = () -> dismissBoxThen(mb, action);
        no.onClick = () -> dismissBoxOnly(mb);
    }

    private void dismissBox(Widget box) {
        host.removeNode(box, null);
    }

    private void dismissBoxThen(Widget box, Runnable action) {
        host.removeNode(box, action);
    }

    private void dismissBoxOnly(Widget box) {
        host.removeNode(box, null);
    }

    /** Atualiza rótulo e ação do botão de amizade conforme o estado atual; só redesenha
     *  quando o estado muda. */
    private void refreshFollowButton() {
        if (followButton == null || profile == null) return;
        AccountNetwork.PlayerProfile ficha = profile;
        MainGame net = host.getNetwork();
        int state;
        // Self is checked before the friend list, so the player's own profile always gets the
        // inactive button.
        if (isSelf(ficha)) state = Integer.MAX_VALUE;
        else if (net.accountClient == null) state = -1;
        else state = net.accountClient.friendState(ficha.nick);
        // friendState starts at Integer.MIN_VALUE, which no branch produces, so the first call
        // after open always draws. Later calls redraw only when the code changes: MAX_VALUE for
        // self, 0 friend, 1 request received, 2 request sent, -1 no account client.
        if (state == friendState) return;
        friendState = state;
        if (state == Integer.MAX_VALUE) { // o próprio jogador: botão inativo
            setButtonText(followButton, Texts.resolve("TXT_FOLLOW"));
            setAction(followButton, null);
        } else if (state == 0) { // amigo → toque pede DESFAZER
            setButtonText(followButton, Localizer.localize("DESFAZER\nAMIZADE", "UNFRIEND"));
            setAction(followButton, () -> confirmUnfriend(ficha));
        } else if (state == 2) { // pedido enviado pendente → cancelar
            setButtonText(followButton, Texts.resolve("TXT_CANCEL_REQUEST_"));
            setAction(followButton, () -> cancelFriendRequest(ficha));
        } else if (state == 1) { // pedido recebido → confirmar
            setButtonText(followButton, Texts.resolve("TXT_CONFIRM"));
            setAction(followButton, () -> acceptFriend(ficha));
        } else { // sem relação (ou sem cliente de conta) → pedir amizade
            setButtonText(followButton, Texts.resolve("TXT_FOLLOW"));
            setAction(followButton, () -> sendFriendRequest(ficha));
        }
    }

    private void sendFriendRequestByNick(String nick) {
        if (!ensureConnected()) return;
        AccountNetwork.AddFriend af = new AccountNetwork.AddFriend();
        af.nick = nick;
        host.getNetwork().accountClient.send(af);
        host.playSound("sfx_menu_confirm");
    }

    private void acceptFriendById(int id) {
        if (!ensureConnected()) return;
        AccountNetwork.AnswerFriend answer = new AccountNetwork.AnswerFriend();
        answer.id = id;
        answer.accept = true;
        host.getNetwork().accountClient.send(answer);
        host.playSound("sfx_menu_confirm");
    }

    private void removeFriendById(int id) {
        if (!ensureConnected()) return;
        AccountNetwork.RemoveFriend rf = new AccountNetwork.RemoveFriend();
        rf.id = id;
        host.getNetwork().accountClient.send(rf);
        host.playSound("sfx_menu_back_popup");
    }

    private void sendClanInvite(String nick) {
        if (!ensureConnected()) return;
        AccountNetwork.ClanAction act = new AccountNetwork.ClanAction();
        act.action = AccountNetwork.CLAN_INVITE; // convite
        act.nick = nick;
        host.getNetwork().accountClient.send(act);
        // afterAction is called only after a clan invite, not after other actions.
        host.afterAction();
        host.playSound("sfx_menu_confirm");
        // The clan button is disabled only after a send. When ensureConnected fails it stays
        // enabled, so the player can retry.
        setAction(clanButton, null);
    }

    private void sendClanJoin(int clanId) {
        if (!ensureConnected()) return;
        AccountNetwork.ClanAction act = new AccountNetwork.ClanAction();
        act.action = AccountNetwork.CLAN_REQUEST; // pedido de entrada
        act.clanId = clanId;
        host.getNetwork().accountClient.send(act);
        host.playSound("sfx_menu_confirm");
        setAction(clanButton, null);
    }

    private void sendReport(AccountNetwork.PlayerProfile ficha) {
        if (!ensureConnected()) return;
        AccountNetwork.ReportPlayer report = new AccountNetwork.ReportPlayer();
        report.id = ficha.id;
        report.nick = ficha.nick;
        host.getNetwork().accountClient.send(report);
        // reported keeps the report button disabled if buttons are rebuilt during the same open;
        // open clears it.
        reported = true;
        setAction(reportButton, null);
        showMessage(Localizer.localize("Denúncia enviada. Obrigado!", "Report sent. Thank you!"));
    }

    /** Ações sociais exigem o cliente de contas logado; senão avisa e devolve false. */
    private boolean ensureConnected() {
        MainGame net = host.getNetwork();
        if (net.accountClient != null && net.accountClient.loggedIn()) return true;
        showMessage(Localizer.localize("Sem conexão com o servidor de contas.", "No connection to the account server."));
        return false;
    }

    /** Monta o conteúdo da ficha: barra do jogador (avatar/nível/VIP), botões, 2 colunas
     *  de stats e a lista de armas. */
    private void fillProfile(AccountNetwork.PlayerProfile ficha) {
        profile = ficha;
        nick = ficha.nick;
        if (waitIcon != null) waitIcon.visible = false;
        content.visible = true;
        // The content is emptied so filling a profile never leaves widgets from the previous one.
        content.children.clear();
        // The title shows the player id after the label, e.g. "... 4821".
        body.setTextOf("Title", Texts.resolve("TXT_USER_INFOMATION") + " " + ficha.id);
        int level = ExpTable.levelForXp(ficha.xp);
        Widget pInfo = addChild("Userinfo/PlayerInfo", content);
        MainMenuScreen.createRankIcon(host.getUi(), pInfo.findChild("Avatar"), level, 48f);
        Widget pName = pInfo.findChild("PlayerName");
        // um único nome: "[TAG] nick", tag em laranja
        boolean hasClan = ficha.clanTag != null && !ficha.clanTag.isEmpty();
        // The plain "[TAG] nick" without markup is kept for measuring the text width for the VIP
        // badge.
        String whole = hasClan ? "[" + ficha.clanTag + "] " + ficha.nick : ficha.nick;
        // <1> uses span color 1 (orange) for the tag, and <0> goes back to the default color for
        // the nick.
        pName.textOverride = hasClan ? "<1>[" + ficha.clanTag + "]<0> " + ficha.nick : ficha.nick;
        if (hasClan) pName.spanColors = new Color[] { null, Color.valueOf("ff9000") };
        pInfo.setTextOf("Level", Texts.format("TXT_LEVEL", level));
        Widget vip = pInfo.findChild("VIP");
        // The assignment sets visibility from ficha.vip, and only a visible badge gets a sprite
        // and position.
        if (vip != null && (vip.visible = ficha.vip)) {
            vip.spriteName = PlayerProfile.vipKeyName(ficha.vipLevel);
            // selo VIP logo depois do texto do nome
            GlyphLayout gl = new GlyphLayout(host.getUi().getFont(pName.definition.font), whole);
            // With the name at x 80 and text 120 wide, the badge sits at 80 + 120 + 6 = 206.
            vip.setAnchor(pName.definition.paddingX + gl.width + 6f, 0f);
        }
        refreshButtons(ficha, level);
        fillStats(ficha);
        // armas do cofre selecionado
        refreshWeapons(ficha);
        // personagem do perfil; arma do primeiro slot do cofre selecionado
        if (characterCanvas != null) {
            if (characterView == null) characterView = new WeaponScene();
            PlayerCharacter ch = PlayerCharacter.findById(ficha.character);
            // An unknown character id falls back to character 1.
            if (ch == null) ch = PlayerCharacter.findById(1);
            characterView.setActor(ch);
            refreshCharacterWeapon();
        }
    }

    /** Equipa no preview a primeira arma do cofre escolhido (M4A1 quando vazio). */
    private void refreshCharacterWeapon() {
        if (characterView == null || profile == null) return;
        // The preview follows the selected bag. Its first slot, or M4A1 when that slot is empty or
        // unknown, is equipped.
        String[] items = bagIndex == 1 ? profile.bag2Items : profile.bag1Items;
        Weapon active = items != null && items.length > 0 && items[0] != null && !items[0].isEmpty()
                ? Weapon.findByName(items[0]) : null;
        if (active == null) active = Weapon.findByName("M4A1");
        characterView.setItem(active);
    }

    /** Botões do asset: Amizade, Clã e Denunciar, mais EXPULSAR quando há onDone. */
    private void refreshButtons(AccountNetwork.PlayerProfile ficha, int level) {
        boolean self = isSelf(ficha);
        followButton = addChild("Userinfo/FollowButton", content);
        refreshFollowButton();
        clanButton = addChild("Userinfo/ClanButton", content);
        if (ficha.clanId != 0) {
            String tag = ficha.clanTag != null && !ficha.clanTag.isEmpty() ? "\n[" + ficha.clanTag + "]" : "";
            setButtonText(clanButton, Texts.resolve("TXT_CLAN") + tag);
            // A join request is offered only when the local player has no clan and the profile is
            // someone else's; otherwise the button is inert.
            boolean invite = !self && PlayerProfile.clanId == 0; // sem clã próprio → pede entrada
            setAction(clanButton, invite ? () -> confirmClanJoin(ficha) : null);
        } else { // perfil sem clã: líder/vice de um clã convida
            boolean invite = !self && PlayerProfile.clanId != 0
                    && (PlayerProfile.clanLeader || PlayerProfile.clanVice);
            // clanId 0 means the profile has no clan. Only a leader or vice of the local player's
            // clan gets the invite label and action.
            setButtonText(clanButton, Texts.resolve(invite ? "TXT_SEND_JOIN_CLAN" : "TXT_CLAN"));
            setAction(clanButton, invite ? () -> inviteToClan(ficha) : null);
        }
        reportButton = addChild("Userinfo/ReportButton", content);
        setButtonText(reportButton, Texts.resolve("TXT_REPORT"));
        // não denuncia a si mesmo nem de novo enquanto o popup segue aberto
        setAction(reportButton, self || reported ? null : () -> confirmReport(ficha));
        // EXPULSAR só com onDone e quando o perfil não é o próprio
        if (onDone != null && !self) {
            Widget kickButton = addChild("Userinfo/BanButton", content);
            setButtonText(kickButton, Localizer.localize("EXPULSAR", "KICK"));
            // onDone is copied so the button keeps this action even if a later open replaces the
            // field.
            Runnable kickAction = onDone;
            setAction(kickButton, () -> confirmKick(ficha, kickAction));
        }
    }

    /** Liga a ação ao botão; sem ação, os filhos ficam esmaecidos. */
    private static void setAction(Widget button, Runnable action) {
        button.onClick = action;
        // A disabled button's children are drawn at 120/255 (about 0.47) opacity and an enabled
        // one's at full opacity.
        float childOpacity = action == null ? 0.47058824f : 1f;
        for (Widget child : button.children) child.opacity = childOpacity;
    }

    private static void setButtonText(Widget button, String text) {
        Widget title = button.findChild("Title");
        if (title == null) return;
        // A literal backslash-n from the text table becomes a real line break.
        title.textOverride = text.replace("\\n", "\n"); // "\n" literal → quebra de linha
        title.wrapText = true;
    }

    private void inviteToClan(AccountNetwork.PlayerProfile ficha) {
        sendClanInvite(ficha.nick);
    }

    private static String clanLabel(AccountNetwork.PlayerProfile ficha) {
        return (ficha.clanTag != null && !ficha.clanTag.isEmpty() ? "[" + ficha.clanTag + "] " : "")
                + (ficha.clanName != null ? ficha.clanName : "");
    }

    /** 2 colunas de stats em linhas zebradas; nos valores, <1> pinta de verde e <2> de
     *  vermelho. */
    private void fillStats(AccountNetwork.PlayerProfile ficha) {
        Widget dataContent = addChild("Userinfo/DataContent", content);
        float statHeight = host.getUi().uiConfig.getElement("Userinfo/LeftItemInfo").height;
        // K/D reads kills/deaths and W/L reads wins/losses/quits, e.g.
        // "<1>300<0>/<2>290<0>/<2>50".
        String[][] left = {
                { Texts.resolve("TXT_MATCH"), String.valueOf(ficha.matches) },
                { Texts.resolve("TXT_KILLDEATH"), "<1>" + ficha.kills + "<0>/<2>" + ficha.deaths },
                { Texts.resolve("TXT_WINLOSE_"),
                        "<1>" + ficha.wins + "<0>/<2>" + ficha.losses + "<0>/<2>" + ficha.quits } };
        // A ranking of 0 or less is shown as "--".
        String[][] right = {
                { Texts.resolve("TXT_RANK"), ficha.ranking > 0 ? String.valueOf(ficha.ranking) : "--" }, // 0 = sem ranking
                { Texts.resolve("TXT_MVP"), String.valueOf(ficha.mvp) },
                { Texts.resolve("TXT_EQUIPMENT"), String.valueOf(ficha.equipment) } };
        // The index matches the markup tag: <0> keeps the white override, <1> is green and <2> is
        // red.
        Color[] paint = { null, Color.valueOf("41ec1a"), Color.valueOf("ed1a4c") };
        for (int col = 0; col < 2; col++) {
            String[][] rows = col == 0 ? left : right;
            for (int i = 0; i < rows.length; i++) {
                Widget row = addChild(col == 0 ? "Userinfo/LeftItemInfo" : "Userinfo/RightItemInfo", dataContent);
                // Rows are stacked by the height of the layout row, e.g. 0, 40 and 80 for a row
                // height of 40.
                row.offsetY = i * statHeight;
                Widget bg = row.findChild("BG");
                if (bg != null) { // faixa zebrada preta
                    bg.colorOverride = Color.BLACK.cpy();
                    // Even rows use 150/255 (about 0.59) alpha and odd rows 50/255 (about 0.2).
                    bg.alpha = i % 2 == 0 ? 0.5882353f : 0.19607843f;
                }
                Widget title = row.findChild("Title");
                if (title != null) {
                    title.textOverride = rows[i][0];
                    title.colorOverride = Color.WHITE.cpy();
                    title.markupEnabled = true;
                }
                Widget data = row.findChild("Data");
                if (data != null) {
                    data.textOverride = rows[i][1];
                    data.colorOverride = Color.WHITE.cpy();
                    data.spanColors = paint;
                    data.markupEnabled = true; // aceita o markup de cor <N>
                }
            }
        }
    }

    /** Caixa de mensagem com botão OK. */
    private void showMessage(String text) {
        Widget mb = host.createPopup("MessageBox/BG", "MessageBox/Popup");
        Widget root = mb.children.get(1);
        Widget msg = root.findChild("Message");
        if (msg != null) msg.wrapText = true;
        root.setTextOf("Message", text);
        Widget ok = addChild("MessageBox/OK", root);
        ok.onClick = () -> dismissBox(mb);
    }

    /** Cria o nó do layout com esse nome e o anexa a {@code parent}. */
    private Widget addChild(String nodeName, Widget parent) {
        Widget child = new Widget(host.getUi().uiConfig.getElement(nodeName));
        parent.addChild(child);
        return child;
    }

    /** É o jogador logado? Sem perfil da conta, compara pelo nick local. */
    private boolean isSelf(AccountNetwork.PlayerProfile ficha) {
        MainGame net = host.getNetwork();
        AccountNetwork.Profile me = net.accountClient == null ? null : net.accountClient.profile;
        // With an account profile, identity is decided by id. Without one, it falls back to a
        // case-insensitive nick match with the local name.
        if (me != null) return me.id == ficha.id;
        return ficha.nick.equalsIgnoreCase(PlayerProfile.playerName);
    }

    /** Ficha de exemplo com todos os campos preenchidos. */
    static AccountNetwork.PlayerProfile createSampleProfile() {
        AccountNetwork.PlayerProfile p = new AccountNetwork.PlayerProfile();
        p.ok = true;
        p.id = 4821; p.nick = "Matador99"; p.xp = 250000;
        p.kills = 5200; p.deaths = 3100; p.headshots = 1733;
        p.matches = 640; p.wins = 300; p.losses = 290; p.quits = 50;
        p.mvp = 80; p.ranking = 1; p.vip = true; p.vipLevel = 3;
        p.online = true; p.createdAt = 1760000000000L;
        p.clanId = 7; p.clanTag = "GDV"; p.clanName = "Gangue do Vale";
        p.character = 3; p.bag2 = true;
        p.bag1Items = new String[] { "AK47", "DESERT EAGLE", "KNIFE AR7", "FRAG GRENADE" };
        // Bag 2's empty slots 2 and 3 fall back to the defaults: "KNIFE AR7" in slot 2, and "no
        // equip" in slot 3.
        p.bag1Levels = new int[] { 3, 1, 0, 0 }; p.bag2Items = new String[] { "AWM", "MP 412", "", "" };
        p.bag2Levels = new int[] { 4, 0, 0, 0 }; p.equipment = 23;
        return p;
    }

    /** BG1 visível no botão do cofre selecionado, BG2 no outro. */
    private static void setBagToggle(Widget button, boolean selected) {
        if (button.findChild("BG1") != null) button.findChild("BG1").visible = selected;
        if (button.findChild("BG2") != null) button.findChild("BG2").visible = !selected;
    }

    private void selectBag(int index) {
        // Selecting the bag that is already shown does nothing, with no sound and no rebuild.
        if (profile == null || index == bagIndex) return;
        // BAG2 is refused when the profile has no second bag, even though its button is also
        // hidden.
        if (index == 1 && !profile.bag2) return;
        bagIndex = index;
        host.playSound("sfx_menu_select");
        refreshWeapons(profile);
        refreshCharacterWeapon();
    }

    /** Slots + toggle do cofre selecionado. */
    private void refreshWeapons(AccountNetwork.PlayerProfile ficha) {
        // Switching bags rebuilds the whole weapon area; the old bag is removed first so the
        // widgets don't stack.
        if (weaponBag != null) weaponBag.removeFromParent();
        weaponBag = addChild("Userinfo/WeaponBag", content);
        String[] items = bagIndex == 1 ? ficha.bag2Items : ficha.bag1Items;
        int[] levels = bagIndex == 1 ? ficha.bag2Levels : ficha.bag1Levels;
        for (int i = 0; i < weaponSlotPaths.length; i++) {
            Widget slot = addChild(weaponSlotPaths[i], weaponBag);
            String weaponName = items != null && i < items.length && items[i] != null
                    && !items[i].isEmpty() ? items[i] : defaultWeapons[i];
            // An empty or null item falls back to defaultWeapons. Slots 1 and 3 have no fallback,
            // so they show TXT_NOEQUIP and the generic slot icon.
            Weapon wp = weaponName == null ? null : Weapon.findByName(weaponName);
            // A missing level entry counts as 0, which also hides the stars.
            int level = levels != null && i < levels.length ? levels[i] : 0;
            Widget gun = slot.findChild("Gun");
            if (gun != null) {
                gun.textOverride = wp == null ? Texts.resolve("TXT_NOEQUIP") : wp.name;
                gun.markupEnabled = true;
            }
            // The level label appears only in slots 0-1 and only for weapons with upgrades. The
            // stored level is zero-based, so a level of 3 is shown as 4.
            if (slot.findChild("LV") != null) slot.setTextOf("LV", wp == null || i >= 2 || !StarRatings.hasUpgrades(wp)
                    ? "" : Texts.format("TXT_WEAPON_LEVEL_NO_CAP", level + 1));
            // ícone no filho IMG (ou no próprio slot): sprite da arma, senão o ícone
            // genérico do slot em baixa opacidade
            Widget imgParent = slot.findChild("IMG");
            if (imgParent == null) imgParent = slot;
            float iconSpace = slot.definition.width - 20f;
            // If the weapon has no sprite or its frame is not in the atlas, the dimmed slot icon
            // is used instead.
            if (wp == null || addIcon(imgParent, wp.sprite, wp.frame, iconSpace, 38f) == null) {
                // The generic icon is drawn smaller (40 less width, 30 high) and at 0.3 opacity so
                // it reads as an empty placeholder.
                Widget fallback = addIcon(imgParent, "MenuUI", slotIcons[i], slot.definition.width - 60f, 30f);
                if (fallback != null) fallback.opacity = 0.3f;
            }
            // estrelas de progressão (slots 0-1)
            if (i < 2 && wp != null && StarRatings.hasUpgrades(wp) && level > 0) {
                Widget stars = addChild("UpgradeStar/ListStar", slot);
                // Stars sit at x 20 in slot 0 and at x 75 in slot 1, 60 down.
                stars.setAnchor(i == 0 ? 20f : 75f, 60f);
                StarRatings.setSmallStars(stars, level);
            }
        }
        addChild("Userinfo/WeaponSlotSplit", weaponBag);
        // toggle BAG1 | BAG2
        Widget bag1 = addChild("Userinfo/WeaponBag1", weaponBag);
        Widget bag2 = addChild("Userinfo/WeaponBag2", weaponBag);
        bag2.visible = ficha.bag2; // segundo cofre só quando o perfil o tem
        setBagToggle(bag1, bagIndex == 0);
        setBagToggle(bag2, bagIndex == 1);
        bag1.onClick = this::selectFirstBag;
        bag2.onClick = this::selectSecondBag;
    }

    /** Adiciona a {@code parent} um ícone do atlas, centralizado e escalado para caber em
     *  {@code fitWidth} x {@code requestedHeight}. Null quando não há parent, atlas ou
     *  frame. */
    private Widget addIcon(Widget parent, String atlasName, String regionName,
                         float fitWidth, float requestedHeight) {
        SpriteAtlas atlas = atlasName == null || atlasName.isEmpty() ? null
                : host.getUi().getAsset(atlasName);
        SpriteAtlas.SpriteAnimation region = atlas == null || regionName == null
                ? null : atlas.findAnimation(regionName);
        if (parent == null || region == null) return null;
        // The icon keeps its aspect ratio and is scaled by the tighter of the two limits. A 100x50
        // region in an 80x38 box gives min(0.8, 0.76) = 0.76, so the icon is 76x38. Small regions
        // are scaled up, not only down.
        float scale = Math.min(fitWidth / region.width, requestedHeight / region.height);
        return parent.addChild(new Widget(UiScreen.newNodeWith("Icon",
                "type", "Sprite", "sprite", atlasName, "frame", regionName,
                "width", String.valueOf(region.width * scale),
                "height", String.valueOf(region.height * scale),
                "alignX", "Center", "alignY", "Middle", "stretch", "true")));
    }

}
