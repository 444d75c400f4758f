/*
 * Provides the shared base for the menu screens. It draws a scaled background and a fire effect
 * behind the UI. It builds the widget trees for the inventory, player context menus and message,
 * confirm and wait popups, and it sends friend and clan messages through the game's account
 * client. Equipment taps read and write PlayerProfile's loadouts and gear, save preferences, then
 * call the onEquipped and onRefresh hooks, which are empty here and are meant for subclasses to
 * override. Each frame, render advances the fire effect, the wait icon and the profile popup with
 * delta capped at 0.1 s before the base screen draws. onPreDraw and onPostDraw put the background
 * under the UI and the profile popup over it.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.AccountNetwork;

import java.util.Arrays;

public abstract class MainMenuScreen extends UiScreen
{
	/**
	 * Indexed by loadout slot 0 to 3. buildInventory uses entry i as the title of category button
	 * i, so the order must match the slot numbers used by PlayerProfile.loadouts.
	 */
	protected static final String[] itemTitleKeys = { "TXT_INVENTORY_GUN", "TXT_INVENTORY_PISTOL", "TXT_INVENTORY_KNIFE", "TXT_GRENADE" };

	/**
	 * Parallel to itemTitleKeys. Frame i is drawn dimmed as a placeholder when category i has
	 * nothing equipped or its weapon's icon cannot be found.
	 */
	protected static final String[] itemIconFrames = { "F_GUN_RIFFLE", "F_GUN_PISTOL", "F_MELEE", "F_GRENADE" };

	/**
	 * Five tab labels. Tab 3 lists the grenade, gear and consumable cards, and tab 4 only ever
	 * shows the no-gifts message in buildInventory.
	 */
	protected static final String[] bagTabKeys =
	{ "TXT_INVENTORY_GUN", "TXT_INVENTORY_PISTOL", "TXT_INVENTORY_KNIFE", "TXT_CONSUMER", "TXT_GIFT" };

	private final Texture backgroundTexture;

	private final TextureRegion backgroundRegion;

	/**
	 * Updated in render, drawn inside the background batch in onPreDraw and released in dispose.
	 */
	protected final FireEffect fireEffect = new FireEffect();

	/**
	 * Adapter that routes the profile popup's requests to this screen: UI access, popup push and
	 * hide, top-popup checks and sounds. afterAction only raises needsRefresh, so the screen
	 * learns that a profile action happened.
	 */
	protected final ProfilePopup profilePopup = new ProfilePopup(new ProfilePopup.Host()
	{
		@Override
		public HudRenderer getUi()
		{
			return view;
		}

		@Override
		public MainGame getNetwork()
		{
			return game;
		}

		@Override
		public Widget createPopup(String... popupIds)
		{
			return pushPopup(popupIds);
		}

		@Override
		public void removeNode(Widget node, Runnable onClose)
		{
			hidePopup(node, onClose);
		}

		@Override
		public boolean isNodeVisible(Widget node)
		{
			return isTopPopup(node);
		}

		@Override
		public void playSound(String sound)
		{
			MainMenuScreen.this.playSound(sound);
		}

		@Override
		public void afterAction()
		{
			needsRefresh = true;
		}
	}, false);

	/**
	 * Shared scratch layout for measuring text. addMenuButton overwrites it on every call, so its
	 * width is valid only right after the matching setText.
	 */
	protected static final GlyphLayout glyphLayout = new GlyphLayout();

	/**
	 * Loaded on first use by createPlatformIcon and shared by every instance. resetIconTexture
	 * drops the reference so the next call loads the file again.
	 */
	private static Texture iconTexture;

	/**
	 * Non-null exactly while the popup from showWaitPopup is open. render spins its icon, and
	 * isWaiting reports on it.
	 */
	private Widget waitPopup;

	/**
	 * Tab index 0 to 4 read by buildInventory. Category buttons write 0 to 3 and bag tabs write 0
	 * to 4.
	 */
	protected int selectedTab;

	/**
	 * Raised after a profile popup action or a clan invite. Nothing in this class clears it.
	 */
	protected boolean needsRefresh;

	protected MainMenuScreen(MainGame game)
	{
		super(game);
		// The second argument asks for mipmaps, so the MipMapLinearLinear minification filter set
		// next has levels to sample when the image is drawn smaller than its size.
		backgroundTexture = new Texture(Gdx.files.internal("gwm/2D/Background/MenuNewBG_16_9.png"), true);
		backgroundTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		// A 960x540 region taken from the texture's top-left corner. onPreDraw scales it to cover
		// the screen at 16:9.
		backgroundRegion = new TextureRegion(backgroundTexture, 0, 0, 960, 540);
	}

	/**
	 * Swaps the named child for a copy whose definition has the given width, keeping its text and
	 * color overrides. Returns null when there is no such child.
	 */
	protected static Widget replaceWithScaled(Widget parent, String frame, float width)
	{
		Widget existing = parent.findChild(frame);
		// Nothing to do when the child is missing or already has that width, so repeated calls
		// with the same width leave the tree untouched.
		if(existing == null || existing.definition.width == width)
		{
			return existing;
		}
		Widget replacement = new Widget(existing.definition.withWidth(width));
		replacement.textOverride = existing.textOverride;
		replacement.colorOverride = existing.colorOverride;
		replacement.parent = parent;
		// Replaces in place at the same index so sibling draw order is kept. The identity search,
		// with true as the second argument, finds this exact widget instance.
		parent.children.set(parent.children.indexOf(existing, true), replacement);
		return replacement;
	}

	/**
	 * Adds one "label + value" line, and values of zero or below add nothing. With percent set,
	 * 0.15 becomes "15%"; otherwise 12.6 is rounded to "13".
	 */
	protected static void appendPercentLine(StringBuilder out, float value, boolean percent, String labelPt, String labelEn)
	{
		if(value <= 0f) return;
		// A newline only goes between lines, so the result never starts or ends with one.
		if(out.length() > 0) out.append('\n');
		out.append(Localizer.localize(labelPt, labelEn));
		out.append(percent ? Math.round(value * 100) + "%" : String.valueOf(Math.round(value)));
	}

	/**
	 * Builds an 84x24 clickable button at x = anchorX, y = 102 inside a card. With fillColor null,
	 * the background is the MenuUI button sprite; otherwise it is a flat rectangle of that color.
	 * The label is white bold text at 0.7 scale.
	 */
	private Widget buildActionButton(Widget parent, float anchorX, String text, String fillColor, Runnable onClick)
	{
		Widget button = setClickAction(parent.addChild(new Widget(newNodeWith("CardButton", "width", "84", "height", "24", "paddingX", String.valueOf(anchorX), "paddingY", "102"))), onClick);
		button.addChild(new Widget(fillColor == null ? newNodeWith("BG", "type", "Sprite", "sprite", "MenuUI", "frame", "F_BUTTON", "width", "84", "height", "24", "stretch", "true", "opacityHover", "50")
				: newNodeWith("BG", "type", "Rect", "color", fillColor, "width", "84", "height", "24", "opacityHover", "70")));
		Widget label = button.addChild(new Widget(newNodeWith("Text", "type", "Text", "font", "ArialBold", "color", "ffffff", "width", "84", "height", "24", "textAlignX", "Center", "textAlignY", "Middle")));
		label.textOverride = text;
		label.fontScale = 0.7f;
		return button;
	}

	/**
	 * Loadout slot index of a weapon, used both to index PlayerProfile.loadouts and to choose a
	 * category.
	 */
	protected static int getItemSlot(Weapon weapon)
	{
		return PlayerProfile.slotOf(weapon);
	}

	/**
	 * Lowers the Text and FindMatch children by 7 and the Icon child by 3.5. Any that are missing
	 * are skipped.
	 */
	protected static Widget applyFindMatchScale(Widget matchNode)
	{
		for(String name : new String[] { "Text", "FindMatch" })
		{
			if(matchNode.findChild(name) != null)
			{
				matchNode.findChild(name).offsetY = 7f;
			}
		}
		if(matchNode.findChild("Icon") != null)
		{
			matchNode.findChild("Icon").offsetY = 3.5f;
		}
		return matchNode;
	}

	/**
	 * Shrinks the title and time labels of an Inventory/Item card. Both children must exist,
	 * because findChild results are used without a null check.
	 */
	protected static void shrinkLongTexts(Widget entry)
	{
		entry.findChild("TitleLong").fontScale = 0.8f;
		entry.findChild("LiveTime").fontScale = 0.75f;
	}

	/**
	 * Builds seven fixed Friend records from the table below. Ids run 1 to 7, and vipLevel cycles
	 * 0,1,2,3,0,1,2 by row index.
	 */
	protected static AccountNetwork.Friend[] createSampleFriends()
	{
		Object[][] rows =
		{
		{ "Viajants2", 40000, 1, false, false },
		{ "Bala_Perdida", 900, 1, false, false },
		{ "Matador99", 250000, 0, true, true },
		{ "Zezinho", 12000, 0, true, false },
		{ "Carla-BR", 5000, 0, false, false },
		{ "Sniper_Mae", 80000, 0, false, true },
		{ "NovatoX", 0, 2, false, false }, };

		AccountNetwork.Friend[] result = new AccountNetwork.Friend[rows.length];
		for(int i = 0; i < rows.length; i++)
		{
			AccountNetwork.Friend friend = new AccountNetwork.Friend();
			friend.id = i + 1;
			friend.nick = (String) rows[i][0];
			// The table's boxed Integer and Boolean cells are cast and then unboxed into the
			// fields, so each row must keep this column order.
			friend.xp = (Integer) rows[i][1];
			friend.state = (Integer) rows[i][2];
			friend.online = (Boolean) rows[i][3];
			friend.vip = (Boolean) rows[i][4];
			friend.vipLevel = i % 4;
			// Only the row with this exact nick is marked as in a match.
			friend.playing = "Matador99".equals(friend.nick);
			result[i] = friend;
		}
		return result;
	}

	/**
	 * Toggles a weapon in the active bag's loadout, then saves and asks subclasses to refresh.
	 */
	private void equipItem(Weapon weapon)
	{
		if(isEquipped(weapon))
		{
			// An equipped item in slot 2 cannot be cleared. Tapping it returns early with no save,
			// no sound and no refresh.
			if(getItemSlot(weapon) == 2)
			{
				return;
			}
			PlayerProfile.clearSlot(getItemSlot(weapon));
		}
		else
		{
			// Equipping writes the name into the item's slot, replacing whatever was there, so
			// each slot holds one item.
			PlayerProfile.setSlot(getItemSlot(weapon), weapon.name);
		}
		PlayerProfile.savePreferences();
		playSound("sfx_menu_weapon_equip");
		onEquipped();
		onRefresh(false);
	}

	/**
	 * Clears the cached icon texture so that the next createPlatformIcon call reloads it from
	 * file.
	 */
	public static void resetIconTexture()
	{
		iconTexture = null;
	}

	/**
	 * An online friend who is playing shows red "in a match". Otherwise online shows green and
	 * offline shows grey, so an offline friend flagged as playing still reads offline.
	 */
	protected static void setFriendStatus(Widget statusNode, AccountNetwork.Friend friend)
	{
		if(friend.online && friend.playing)
		{
			statusNode.textOverride = Localizer.localize("Em partida", "In a match");
			statusNode.colorOverride = Color.valueOf("ff3b3b");
		}
		else
		{
			statusNode.textOverride = Texts.resolve(friend.online ? "TXT_STATUS_ONLINE" : "TXT_STATUS_OFFLINE");
			statusNode.colorOverride = Color.valueOf(friend.online ? "8dc63f" : "9B9B9B");
		}
	}

	/**
	 * Builds a multi-line summary of a consumer item's stats. Only stats above zero add a line, in
	 * the fixed order below, so an item with none gives an empty string.
	 */
	protected static String buildPerkStats(ConsumerItem item)
	{
		StringBuilder sb = new StringBuilder();
		appendPercentLine(sb, item.getStat("Armor"), false, "Armadura +", "Armor +");
		appendPercentLine(sb, item.getStat("HeadArmor"), false, "Armadura cabeca +", "Head armor +");
		appendPercentLine(sb, item.getStat("ArmorRatio"), true, "Absorve ", "Absorbs ");
		appendPercentLine(sb, item.getStat("Speed"), true, "Velocidade +", "Speed +");
		appendPercentLine(sb, item.getStat("Accuracy"), true, "Precisao +", "Accuracy +");
		appendPercentLine(sb, item.getStat("Falling Damage"), true, "Dano de queda -", "Fall damage -");
		appendPercentLine(sb, item.getStat("HPBonus"), false, "Vida max +", "Max HP +");
		if(item.getStat("HPRegen") > 0f)
		{
			if(sb.length() > 0) sb.append('\n');
			// Regen keeps its raw float text, with the decimal point swapped for the localized
			// separator. For example, 1.5 gives "+1,5 vida/s" or "+1.5 HP/s".
			sb.append('+').append(String.valueOf(item.getStat("HPRegen")).replace(".", Localizer.localize(",", "."))).append(Localizer.localize(" vida/s", " HP/s"));
		}
		if(item.getStat("HealPerKill") > 0f) appendNewLine(sb, "+" + Math.round(item.getStat("HealPerKill")) + Localizer.localize(" vida/abate", " HP/kill"));
		if(item.getStat("CoinPerKill") > 0f) appendNewLine(sb, "+" + Math.round(item.getStat("CoinPerKill")) + Localizer.localize(" moedas/abate", " coins/kill"));
		appendPercentLine(sb, item.getStat("DamageBonus"), true, "Dano +", "Damage +");
		if(item.getStat("RespawnFaster") > 0f) appendNewLine(sb, Localizer.localize("Renasce ", "Respawn ") + Math.round(item.getStat("RespawnFaster")) + Localizer.localize(" s antes", " s sooner"));
		// A negative Speed is skipped by the percent line above and shown here as a penalty. For
		// example, -0.1 gives "Speed -10%".
		if(item.getStat("Speed") < 0f) appendNewLine(sb, Localizer.localize("Velocidade -", "Speed -") + Math.round(-item.getStat("Speed") * 100) + "%");
		return sb.toString();
	}

	private static void appendNewLine(StringBuilder sb, String line)
	{
		if(sb.length() > 0) sb.append('\n');
		sb.append(line);
	}

	/**
	 * Shown when owned, or when expired but upgraded at least once. An expired item at level 0 is
	 * hidden.
	 */
	protected static boolean isShownItem(Weapon weapon)
	{
		return PlayerProfile.ownedItems.contains(weapon.name) || (PlayerProfile.expiredItems.contains(weapon.name) && PlayerProfile.getWeaponLevel(weapon.name) > 0);
	}

	protected static boolean isEquipped(Weapon weapon)
	{
		// Compares against the active bag's entry for the item's slot. Calling equals on
		// weapon.name means an empty (null) slot simply gives false.
		return weapon.name.equals(PlayerProfile.loadouts[PlayerProfile.activeBag][getItemSlot(weapon)]);
	}

	/**
	 * A negative remaining time means the item never expires and shows the "forever" text.
	 */
	protected static String formatExpiry(long remainMs)
	{
		return remainMs >= 0 ? PlayerProfile.formatDuration(remainMs) : Texts.resolve("TXT_FOREVER");
	}

	/**
	 * Same rule as formatExpiry, but the time left is looked up by item key and the label
	 * formatter also gets the key.
	 */
	protected static String formatExpiryDate(String itemKey)
	{
		long remain = PlayerProfile.getTimeLeft(itemKey);
		return remain >= 0 ? PlayerProfile.formatDurationLabel(remain, itemKey) : Texts.resolve("TXT_FOREVER");
	}

	/**
	 * Cuts a 70x70 cell from a sprite sheet: PC uses cell 0 and mobile uses cell 1. Returns null
	 * for any other platform, a null parent or a missing file.
	 */
	public static Widget createPlatformIcon(Widget parent, int platform, float size)
	{
		int spriteIndex = platform == AccountNetwork.PLATFORM_PC ? 0 : (platform == AccountNetwork.PLATFORM_MOBILE ? 1 : -1);
		if(parent == null || spriteIndex < 0) return null;
		if(iconTexture == null)
		{
			FileHandle file = Gdx.files.internal("gwm/2D/Sprite/icons_gwm.png");
			if(!file.exists()) return null;
			iconTexture = new Texture(file, true);
			iconTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		}
		// Cells are laid out in rows of width/70. For example, a 140-pixel-wide sheet has 2
		// columns, so cell 1 sits at x 70, y 0.
		int columns = iconTexture.getWidth() / 70;
		Widget icon = parent.addChild(new Widget(newNodeWith("Platform", "type", "Image", "width", String.valueOf(size), "height", String.valueOf(size), "alignX", "Center", "alignY", "Middle")));
		icon.imageRegion = new TextureRegion(iconTexture, (spriteIndex % columns) * 70, (spriteIndex / columns) * 70, 70, 70);
		return icon;
	}

	/**
	 * Adds a rank badge scaled to fit a size x size box. It returns null when the RankIcon atlas
	 * or frame is missing or the parent is null.
	 */
	public static Widget createRankIcon(HudRenderer ui, Widget parent, int rank, float size)
	{
		// Ranks are clamped to 1..40 and zero-padded, so 0 gives RANK_01, 7 gives RANK_07 and 57
		// gives RANK_40.
		String frame = String.format("RANK_%02d", Math.max(1, Math.min(rank, 40)));
		SpriteAtlas atlas = ui.getAsset("RankIcon");
		SpriteAtlas.SpriteAnimation animation = atlas == null ? null : atlas.findAnimation(frame);
		if(parent == null || animation == null) return null;
		// The smaller ratio keeps the aspect. For example, a 100x50 frame with size 40 gets scale
		// 0.4, giving 40x20.
		float scale = Math.min(size / animation.width, size / animation.height);
		Widget icon = new Widget(newNodeWith("Rank", "type", "Sprite", "sprite", "RankIcon", "frame", frame, "width", String.valueOf(animation.width * scale), "height", String.valueOf(animation.height * scale), "alignX", "Center", "alignY", "Middle", "stretch", "true"));
		return parent.addChild(icon);
	}

	/**
	 * Bag 1 needs bag2Owned; otherwise a purchase hint is shown and the active bag stays
	 * unchanged.
	 */
	private void onBagSelected(int index)
	{
		if(index == 1 && !PlayerProfile.bag2Owned)
		{
			showNeedBag2();
		}
		else
		{
			PlayerProfile.setActiveBag(index);
			PlayerProfile.savePreferences();
			playSound("sfx_menu_weapon_equip");
			onEquipped();
			onRefresh(false);
		}
	}

	/**
	 * Category and tab taps both just store the index and rebuild with categoryChanged true.
	 */
	private void onCategorySelected(int index)
	{
		selectedTab = index;
		onRefresh(true);
	}

	private void onTabSelected(int index)
	{
		selectedTab = index;
		onRefresh(true);
	}

	/**
	 * Cards built as expired show the renewal message instead of equipping.
	 */
	private void onItemTapped(boolean expired, Weapon weapon)
	{
		if(expired) showExpired(weapon);
		else equipNow(weapon);
	}

	private void onEquipTapped(Weapon weapon)
	{
		equipItem(weapon);
	}

	private void onUpgradeTapped(Weapon weapon)
	{
		onUpgradeDone(weapon);
	}

	private void onPerkTapped(ConsumerItem item)
	{
		PlayerProfile.toggleEquippedGear(item.name);
		PlayerProfile.savePreferences();
		playSound("sfx_menu_weapon_equip");
		onEquipped();
		onRefresh(false);
	}

	/**
	 * Converts the pointer's pixel position to design units. It hides the backdrop only when the
	 * click landed outside the menu rectangle, so clicks inside the menu do not close it.
	 */
	private void closeMenuIfOutside(Widget menu, Widget backdrop)
	{
		if(!menu.contains(view.pixelToDesignWidth(Gdx.input.getX()), view.pixelToDesignY(Gdx.input.getY())))
		{
			hidePopup(backdrop, null);
		}
	}

	private void addFriend(String nick)
	{
		sendFriendRequest(nick);
	}

	private void acceptFriend(String nick)
	{
		answerFriendRequest(nick, true);
	}

	private void viewProfile(String nick)
	{
		showDialog(nick, null);
	}

	/**
	 * The option's action runs through hidePopup, so the menu is dismissed together with it.
	 */
	private void runMenuOption(Widget popup, MenuOption option)
	{
		hidePopup(popup, option.action);
	}

	private void closeMessage(Widget popup)
	{
		hidePopup(popup, null);
	}

	private void confirmYes(Widget popup, Runnable onYes)
	{
		hidePopup(popup, onYes);
	}

	private void confirmNo(Widget popup, Runnable onNo)
	{
		hidePopup(popup, onNo);
	}

	private void joinClan(String nick)
	{
		sendClanInvite(nick);
	}

	/**
	 * Needs a logged-in account client; otherwise a message is shown and nothing is sent.
	 */
	protected void sendFriendRequest(String nick)
	{
		if(!ensureLoggedIn()) return;
		AccountNetwork.AddFriend msg = new AccountNetwork.AddFriend();
		msg.nick = nick;
		game.accountClient.send(msg);
		playSound("sfx_menu_confirm");
	}

	/**
	 * Looks up the friend's id by nick, ignoring case. With no match, nothing is sent and no sound
	 * plays. The first match sends the answer and stops.
	 */
	protected void answerFriendRequest(String nick, boolean accept)
	{
		if(!ensureLoggedIn()) return;
		for(AccountNetwork.Friend friend : game.accountClient.friends)
		{
			if(friend.nick.equalsIgnoreCase(nick))
			{
				AccountNetwork.AnswerFriend msg = new AccountNetwork.AnswerFriend();
				msg.id = friend.id;
				msg.accept = accept;
				game.accountClient.send(msg);
				playSound(accept ? "sfx_menu_confirm" : "sfx_menu_back_popup");
				return;
			}
		}
	}

	/**
	 * Unlike the friend calls, this returns silently without a message when there is no logged-in
	 * client.
	 */
	protected void sendClanInvite(String nick)
	{
		if(game.accountClient == null || !game.accountClient.loggedIn()) return;
		needsRefresh = true;
		AccountNetwork.ClanAction msg = new AccountNetwork.ClanAction();
		msg.action = AccountNetwork.CLAN_INVITE;
		msg.nick = nick;
		game.accountClient.send(msg);
		playSound("sfx_menu_confirm");
	}

	/**
	 * One row of the player menu. A null action makes the row grey and not clickable, and a null
	 * icon leaves the icon box out.
	 */
	protected static final class MenuOption
	{
		final String text;

		final String icon;

		final Runnable action;

		MenuOption(String text, String icon, Runnable action)
		{
			this.text = text;
			this.icon = icon;
			this.action = action;
		}
	}

	/**
	 * Adds an icon scaled to fit maxW x maxH, keeping its aspect. It returns null when sprite or
	 * frame is null or empty, the atlas or animation is missing, or the parent is null, so callers
	 * can fall back.
	 */
	protected Widget addIcon(Widget parent, String sprite, String frame, float maxW, float maxH)
	{
		SpriteAtlas atlas = sprite == null || sprite.isEmpty() ? null : view.getAsset(sprite);
		SpriteAtlas.SpriteAnimation animation = atlas == null || frame == null ? null : atlas.findAnimation(frame);
		if(parent == null || animation == null) return null;
		float scale = Math.min(maxW / animation.width, maxH / animation.height);
		Widget icon = new Widget(newNodeWith("Icon", "type", "Sprite", "sprite", sprite, "frame", frame, "width", String.valueOf(animation.width * scale), "height", String.valueOf(animation.height * scale), "alignX", "Center", "alignY", "Middle", "stretch", "true"));
		return parent.addChild(icon);
	}

	/**
	 * First frame's region of the named animation, or null when anything along the lookup is
	 * missing or the animation has no frames.
	 */
	protected TextureRegion getIconRegion(String sprite, String frame)
	{
		SpriteAtlas atlas = sprite == null ? null : view.getAsset(sprite);
		SpriteAtlas.SpriteAnimation animation = atlas == null || frame == null ? null : atlas.findAnimation(frame);
		if(animation == null || animation.frames.isEmpty()) return null;
		return animation.frames.first().region;
	}

	/**
	 * Width -1 stretches the bars across the root: a 70-high top bar and a 40-high bar aligned to
	 * the bottom.
	 */
	protected void addTopAndBottomBars()
	{
		root.addChild(new Widget(newNodeWith("TopBar", "type", "Sprite", "sprite", "MenuUI", "frame", "F_TOP_BAR", "width", "-1", "height", "70", "stretch", "true")));
		root.addChild(new Widget(newNodeWith("BottomBar", "type", "Sprite", "sprite", "MenuUI", "frame", "F_BOTTOM_BAR", "width", "-1", "height", "40", "alignY", "Bottom", "stretch", "true")));
	}

	/**
	 * Chooses the friend row for a nick from the account client's friend state. With no client,
	 * the state is -1 and the row falls through to "add friend".
	 */
	protected MenuOption getFriendOption(String nick)
	{
		int state = game.accountClient == null ? -1 : game.accountClient.friendState(nick);
		// Already friends or a request already sent both give a disabled row, because the action
		// is null.
		if(state == AccountNetwork.FRIEND_OK) return new MenuOption(Localizer.localize("J\u00c1 \u00c9 SEU AMIGO", "ALREADY FRIENDS"), "F_ICON_FRIEND_SMALL", null);
		if(state == AccountNetwork.FRIEND_SENT) return new MenuOption(Localizer.localize("PEDIDO ENVIADO", "REQUEST SENT"), "F_ICON_ADD_FRIEND_SMALL", null);
		if(state == AccountNetwork.FRIEND_RECEIVED) return new MenuOption(Localizer.localize("ACEITAR AMIZADE", "ACCEPT FRIEND"), "F_ICON_ADD_FRIEND_SMALL", () -> acceptFriend(nick));
		return new MenuOption(Localizer.localize("ADICIONAR AMIGO", "ADD FRIEND"), "F_ICON_ADD_FRIEND_SMALL", () -> addFriend(nick));
	}

	protected MenuOption createProfileOption(final String nick)
	{
		return new MenuOption(Localizer.localize("VER PERFIL", "VIEW PROFILE"), "F_BUTTON_INFO", () -> viewProfile(nick));
	}

	/**
	 * Adds an invite-to-clan option only when the player is in a clan as leader or vice and the
	 * nick is not their own. In every other case, the same array is returned.
	 */
	protected MenuOption[] withClanOption(String nick, MenuOption... options)
	{
		if(PlayerProfile.clanId == 0 || (!PlayerProfile.clanLeader && !PlayerProfile.clanVice) || nick.equalsIgnoreCase(PlayerProfile.playerName)) return options;
		// Copies into an array one longer, so the invite always ends up as the last row.
		MenuOption[] result = Arrays.copyOf(options, options.length + 1);
		result[options.length] = new MenuOption(Texts.resolve("TXT_SEND_JOIN_CLAN"), "F_ICON_CLAN_SMALL", () -> joinClan(nick));
		return result;
	}

	/**
	 * Adds a 74x30 sprite button offset horizontally by anchorX, with a centered white label.
	 */
	protected void addMenuButton(Widget parent, String frame, String label, float anchorX, Runnable action)
	{
		Widget button = parent.addChild(new Widget(newNodeWith("Button" + frame, "type", "Sprite", "sprite", "MenuUI", "frame", frame, "width", "74", "height", "30", "opacityHover", "70", "stretch", "true", "alignY", "Middle")));
		button.offsetX = anchorX;
		Widget text = button.addChild(new Widget(newNodeWith("Text", "type", "Text", "font", "Arial", "color", "ffffff", "width", "74", "height", "28", "textAlignX", "Center", "textAlignY", "Middle")));
		GlyphLayout layout = glyphLayout;
		layout.setText(view.getFont("Arial"), label);
		// Scales the label to fit about 66 units. For example, text measuring 110 gets 0.6, and
		// short text stays at 0.85. The max with 1 avoids dividing by zero for empty text.
		text.fontScale = Math.min(0.85f, 66f / Math.max(1f, layout.width));
		text.textOverride = label;
		setClickAction(button, action);
	}

	/**
	 * Shared guard for friend actions: it shows why and returns false when the account client is
	 * missing or logged out.
	 */
	protected boolean ensureLoggedIn()
	{
		if(game.accountClient != null && game.accountClient.loggedIn()) return true;
		showMessage(Localizer.localize("Sem conex\u00e3o com o servidor de contas.\nAmigos precisam da conta conectada.", "No connection to the account server.\nFriends need your account online."));
		return false;
	}

	protected void showMessage(String message)
	{
		// pushPopup returns a holder whose children follow the ids given: child 0 is the
		// background and child 1 is the content box.
		Widget popup = pushPopup("MessageBox/BG", "MessageBox/Popup");
		Widget content = popup.children.get(1);
		content.findChild("Message").wrapText = true;
		content.setTextOf("Message", message);
		setClickAction(addNodeUnder("MessageBox/OK", content), () -> closeMessage(popup));
	}

	/**
	 * Opens a context menu at the pointer, with the nick as a header and one row per option, over
	 * a backdrop that closes it on outside clicks.
	 */
	protected void showPlayerMenu(String nick, MenuOption... options)
	{
		Widget backdrop = pushPopup("AddFriend/BG");
		float menuWidth = 200f;
		float rowHeight = 34f;
		// A 30-unit header plus 36 per row. For example, 3 options give 138.
		float menuHeight = 30f + options.length * (rowHeight + 2f);
		// The menu opens at the pointer but is pulled back to keep an 8-unit margin from the right
		// and bottom edges.
		float menuX = Math.min(view.pixelToDesignWidth(Gdx.input.getX()), view.designWidth - menuWidth - 8f);
		float menuY = Math.min(view.pixelToDesignY(Gdx.input.getY()), view.designHeight - menuHeight - 8f);
		Widget menu = backdrop.addChild(new Widget(newNodeWith("PlayerMenu", "type", "Rect", "color", "000000", "opacity", "92", "width", String.valueOf(menuWidth), "height", String.valueOf(menuHeight))));
		menu.setAnchor(menuX, menuY);
		// Clicks on the backdrop's first child go through closeMenuIfOutside, so the menu is not
		// closed by clicks that fall on it.
		setClickAction(backdrop.children.get(0), () -> closeMenuIfOutside(menu, backdrop));

		Widget header = menu.addChild(new Widget(newNodeWith("Nick", "type", "Text", "font", "ArialBold", "color", "ff9000", "width", String.valueOf(menuWidth - 20f), "height", String.valueOf(30f), "paddingX", "10", "textAlignY", "Middle")));
		header.textOverride = nick;

		for(int i = 0; i < options.length; i++)
		{
			MenuOption option = options[i];
			Widget row = menu.addChild(new Widget(newNodeWith("Option" + i, "type", "Rect", "color", "2b2b2b", "opacity", "100", "opacityHover", "70", "width", String.valueOf(menuWidth - 4f), "height", String.valueOf(rowHeight))));
			// Rows start below the header with a 2-unit gap each: row i at y = 30 + 36i.
			row.setAnchor(2f, 30f + i * (rowHeight + 2f));
			if(option.icon != null)
			{
				Widget iconBox = row.addChild(new Widget(newNodeWith("IconBox", "width", "34", "height", String.valueOf(rowHeight))));
				addIcon(iconBox, "MenuUI", option.icon, rowHeight - 14f, rowHeight - 16f);
			}
			Widget label = row.addChild(new Widget(newNodeWith("Label", "type", "Text", "font", "Arial", "color", option.action != null ? "ffffff" : "9B9B9B", "width", String.valueOf(menuWidth - 44f), "height", String.valueOf(rowHeight), "paddingX", "38", "textAlignY", "Middle")));
			label.textOverride = option.text;
			if(option.action != null)
			{
				setClickAction(row, () -> runMenuOption(backdrop, option));
			}
		}
		playSound("sfx_menu_select");
	}

	/**
	 * Opens the profile popup for a nick. The runnable is passed through to openByNick unchanged.
	 */
	protected void showDialog(String nick, Runnable holderLeftGame)
	{
		profilePopup.openByNick(nick, holderLeftGame);
	}

	protected void addEmptyMessage(Widget parent, String text)
	{
		Widget message = parent.addChild(new Widget(newNodeWith("Empty", "type", "Text", "width", "-1", "height", "120", "alignY", "Middle", "textAlignX", "Center", "textAlignY", "Middle", "font", "Arial", "color", "9B9B9B")));
		message.wrapText = true;
		message.textOverride = text;
	}

	/**
	 * Confirm dialog with no action on "no".
	 */
	protected Widget showConfirm(String message, Runnable onYes)
	{
		return showConfirmPopup(message, onYes, null);
	}

	/**
	 * Both buttons close the popup first and then run their runnable, either of which may be null.
	 * The popup is returned so callers can close it themselves.
	 */
	protected Widget showConfirmPopup(String message, Runnable onYes, Runnable onNo)
	{
		Widget popup = pushPopup("MessageBox/BG", "MessageBox/Popup");
		Widget content = popup.children.get(1);
		content.findChild("Message").wrapText = true;
		content.setTextOf("Message", message);
		setClickAction(addNodeUnder("MessageBox/YES", content), () -> confirmYes(popup, onYes));
		setClickAction(addNodeUnder("MessageBox/NO", content), () -> confirmNo(popup, onNo));
		return popup;
	}

	/**
	 * Only one wait popup exists at a time; a call while one is open is ignored, along with its
	 * new message.
	 */
	protected void showWaitPopup(String message)
	{
		if(waitPopup != null) return;
		waitPopup = pushPopup("WaitServices/BG", "WaitServices/Popup");
		waitPopup.children.get(1).setTextOf("Message", message);
	}

	/**
	 * Always ends with no wait popup recorded, even if none was open.
	 */
	protected void closeWaitPopup()
	{
		if(waitPopup != null)
		{
			hidePopup(waitPopup, null);
		}
		waitPopup = null;
	}

	protected boolean isWaiting()
	{
		return waitPopup != null;
	}

	protected void showNeedBag2()
	{
		showMessage(Localizer.localize("Compre a BOLSA 2 no menu (CASA ou LOJA > Consum\u00edveis).", "Buy BAG 2 in the menu (HOME or SHOP > Consumer)."));
	}

	protected void showExpired(Weapon weapon)
	{
		showMessage(Localizer.localize("Este item venceu. Renove na LOJA do menu.", "This item expired. Renew it in the menu SHOP."));
	}

	protected void equipNow(Weapon weapon)
	{
		equipItem(weapon);
	}

	/**
	 * Hook for subclasses; empty here, so the upgrade button does nothing unless overridden.
	 */
	protected void onUpgradeDone(Weapon weapon)
	{
	}

	/**
	 * Defaults to false, which keeps buildInventory from adding upgrade buttons.
	 */
	protected boolean canUpgrade()
	{
		return false;
	}

	/**
	 * Hooks called after equipment or bag changes. onRefresh's flag is true when the tab changed
	 * and false when only equipment did.
	 */
	protected void onEquipped()
	{
	}

	protected void onRefresh(boolean categoryChanged)
	{
	}

	protected void onRenameCardTapped()
	{
		showMessage(Localizer.localize("Saia da sala para trocar o apelido (tela inicial > Inventario).", "Leave the room to change your nickname (home > Inventory)."));
	}

	/**
	 * Builds the whole inventory view into container and returns the scroll list holding the item
	 * cards. The left column shows two bag buttons and four category buttons; the right column
	 * shows five tabs and a two-column grid of cards for the selected tab.
	 */
	protected ScrollController buildInventory(Widget container, float viewHeight)
	{
		Widget left = addNodeUnder("Inventory/LeftContent", container);
		for(int i = 0; i < 2; i++)
		{
			int bag = i;
			Widget bagButton = setClickAction(addNodeUnder(i == 0 ? "ShopWeaponEquip/Bag1" : "ShopWeaponEquip/Bag2", left), () -> onBagSelected(bag));
			// The active bag shows its highlighted background and first label; the other shows its
			// second label.
			bagButton.findChild("BG1").visible = i == PlayerProfile.activeBag;
			bagButton.findChild("Text1").visible = i == PlayerProfile.activeBag;
			bagButton.findChild("Text2").visible = i != PlayerProfile.activeBag;
			if(i == 1 && !PlayerProfile.bag2Owned)
			{
				// When bag 2 is not owned, both of its labels read "+".
				bagButton.setTextOf("Text1", "+").setTextOf("Text2", "+");
			}
		}
		// Tab 4 has no category of its own, so category 3 is highlighted for it.
		int activeCategory = Math.min(selectedTab, 3);
		for(int i = 0; i < 4; i++)
		{
			int category = i;
			Widget categoryItem = setClickAction(addNodeUnder("ShopWeapon/CategoryItem", left), () -> onCategorySelected(category));
			// Category buttons are stacked 70 apart from y 45: 45, 115, 185, 255.
			categoryItem.setAnchor(0f, i * 70f + 45f);
			categoryItem.findChild("Event").visible = false;
			categoryItem.findChild("New").visible = false;
			categoryItem.findChild("BG").brightness = i == activeCategory ? 3.5f : 1f;
			Weapon equipped = Weapon.findByName(PlayerProfile.loadouts[PlayerProfile.activeBag][i]);
			categoryItem.setTextOf("Text", Texts.resolve(itemTitleKeys[i]) + "\n" + (equipped == null ? Texts.resolve("TXT_NOEQUIP") : equipped.name));
			categoryItem.findChild("Text").wrapText = true;
			if(i == activeCategory)
			{
				categoryItem.findChild("Text").colorOverride = Color.valueOf("ff9000");
			}
			Widget iconHolder = categoryItem.addChild(new Widget(newNodeWith("Icon", "width", "150", "height", "65")));
			// Falls back to the dimmed placeholder when the slot is empty or the weapon's own icon
			// cannot be built.
			if(equipped == null || addIcon(iconHolder, equipped.sprite, equipped.frame, 130f, 30f) == null)
			{
				Widget placeholder = addIcon(iconHolder, "MenuUI", itemIconFrames[i], 110f, 36f);
				if(placeholder != null)
				{
					placeholder.brightness = 0.3f;
				}
			}
		}

		Widget right = addNodeUnder("Inventory/RightContent", container);
		Widget itemBar = addNodeUnder("Inventory/ItemBar", right);
		for(int i = 0; i < bagTabKeys.length; i++)
		{
			int tab = i;
			Widget tabButton = setClickAction(addNodeUnder("Inventory/Button", itemBar), () -> onTabSelected(tab));
			// Five tabs, 110 apart, from x 0 to 440.
			tabButton.setAnchor(i * 110f, 0f);
			tabButton.setTextOf("Text", Texts.resolve(bagTabKeys[i]));
			tabButton.findChild("BG").visible = i == selectedTab;
			tabButton.findChild("BGD").visible = i != selectedTab;
		}
		addNodeUnder("Inventory/TabLine", itemBar);

		Array<Weapon> weapons = new Array<>();
		int tab = selectedTab;
		if(tab == 0 || tab == 1)
		{
			for(Object entry : Weapon.loadWeapons())
			{
				Weapon weapon = (Weapon) entry;
				// Tab 0 takes every non-pistol and tab 1 only pistols, each still filtered by
				// isShownItem.
				if("Pistol".equals(weapon.category) == (selectedTab == 1) && isShownItem(weapon))
				{
					weapons.add(weapon);
				}
			}
		}
		else if(tab == 2)
		{
			for(Object entry : Weapon.getMelee())
			{
				Weapon weapon = (Weapon) entry;
				if(isShownItem(weapon))
				{
					weapons.add(weapon);
				}
			}
		}
		else if(tab == 3 && Weapon.getGrenade() != null && PlayerProfile.ownedItems.contains(Weapon.getGrenade().name))
		{
			weapons.add(Weapon.getGrenade());
		}

		Widget itemsNode = addNodeUnder("Inventory/Items", right);
		ScrollController list = new ScrollController(itemsNode, viewHeight);
		for(int i = 0; i < weapons.size; i++)
		{
			Weapon weapon = weapons.get(i);
			boolean owned = PlayerProfile.ownedItems.contains(weapon.name);
			// Anything listed but not owned got in as an expired item with a level above zero.
			boolean expired = !owned;
			boolean equipped = owned && isEquipped(weapon);
			Widget card = setClickAction(addNodeUnder("Inventory/Item", itemsNode), () -> onItemTapped(expired, weapon));
			// Two-column grid: card i goes to x = (i mod 2) * 276 and y = (i div 2) * 134. For
			// example, i = 3 is at (276, 134).
			list.addChild(card, i % 2 * 276f, i / 2 * 134f, 130f);
			for(String name : new String[] { "Title", "BGTopGrey", "BGTopBlue", "ConsumerEquip", "InActive" })
			{
				card.findChild(name).visible = false;
			}
			card.findChild("BGTop").visible = !equipped && owned;
			card.findChild("BGTopGreen").visible = equipped;
			card.findChild("BGTopRed").visible = expired;
			card.findChild("Expired").visible = expired;
			card.setTextOf("TitleLong", weapon.name);
			shrinkLongTexts(card);
			card.findChild("LiveTime").visible = owned;
			boolean vip = PlayerProfile.hasGrantedWeapon(weapon.name);
			String expiryKey = PlayerProfile.timedItemKey(weapon.name);
			// Granted VIP weapons get a "VIP" prefix and a yellow color. Their time comes from
			// formatExpiry and the timed key; other items use formatExpiryDate.
			card.setTextOf("LiveTime", (vip ? "VIP  " : "") + (vip ? formatExpiry(PlayerProfile.getTimeLeft(expiryKey)) : formatExpiryDate(expiryKey)));
			if(vip)
			{
				card.findChild("LiveTime").colorOverride = Color.valueOf("f7c600");
			}
			card.findChild("Equip").visible = false;
			Widget iconBox = card.addChild(new Widget(newNodeWith("IconBox", "width", "272", "height", "70", "paddingY", "31")));
			Widget icon = addIcon(iconBox, weapon.sprite, weapon.frame, 230f, 64f);
			if(icon != null && !owned)
			{
				icon.brightness = 0.4f;
			}
			if(owned)
			{
				buildActionButton(card, 182f, Texts.resolve(equipped ? "TXT_EQUIPPED" : "TXT_EQUIP"), equipped ? "15a835" : "228eaa", () -> onEquipTapped(weapon));
			}
			int level = PlayerProfile.getWeaponLevel(weapon.name);
			float upgradeX = 14f;
			// Stars appear once the weapon has at least one level, and the upgrade button then
			// moves right from x 14 to 92 to make room.
			if(StarRatings.hasUpgrades(weapon) && level > 0)
			{
				Widget stars = addNodeUnder("UpgradeStar/ListStar", card);
				stars.setAnchor(14f, 108f);
				StarRatings.setStars(stars, level);
				upgradeX = 92f;
			}
			// Granted VIP weapons and unowned weapons never get an upgrade button, even when
			// canUpgrade allows it.
			if(StarRatings.hasUpgrades(weapon) && owned && !vip && canUpgrade())
			{
				buildActionButton(card, upgradeX, Texts.resolve("TXT_UPGRADE"), null, () -> onUpgradeTapped(weapon));
			}
		}

		Array<ConsumerItem> gear = new Array<>();
		if(selectedTab == 3)
		{
			for(Object entry : ConsumerItem.getItems())
			{
				ConsumerItem item = (ConsumerItem) entry;
				if(PlayerProfile.ownedGear.contains(item.name))
				{
					gear.add(item);
				}
			}
		}
		for(int i = 0; i < gear.size; i++)
		{
			ConsumerItem item = gear.get(i);
			// Gear cards continue the grid after the weapon cards. For example, with one weapon
			// card, gear item 0 takes slot 1 in the right column of row 0.
			int slot = weapons.size + i;
			boolean active = PlayerProfile.equippedGear.contains(item.name);
			Widget card = setClickAction(addNodeUnder("Inventory/Item", itemsNode), () -> onPerkTapped(item));
			list.addChild(card, slot % 2 * 276f, slot / 2 * 134f, 130f);
			for(String name : new String[] { "Title", "BGTopGrey", "BGTopBlue", "BGTopRed", "Expired", "ConsumerEquip" })
			{
				card.findChild(name).visible = false;
			}
			// Tapping a gear card toggles whether it is equipped; the green top and Equip badge
			// mark active gear and InActive marks the rest.
			card.findChild("BGTop").visible = !active;
			card.findChild("BGTopGreen").visible = active;
			card.findChild("Equip").visible = active;
			card.findChild("InActive").visible = !active;
			card.setTextOf("TitleLong", Texts.resolve(item.nameKey));
			card.setTextOf("LiveTime", formatExpiryDate(PlayerProfile.gearKey(item.name)));
			shrinkLongTexts(card);
			Widget icon = addIcon(card, item.sprite, item.frame, 115f, 70f);
			if(icon != null)
			{
				icon.offsetX = -70f;
			}
			Widget stats = card.addChild(new Widget(newNodeWith("Stats", "type", "Text", "font", "Myriad", "color", "41ec1a", "width", "135", "height", "70", "paddingX", "130", "paddingY", "34", "textAlignX", "Left", "textAlignY", "Top")));
			String statsText = buildPerkStats(item);
			stats.textOverride = statsText;
			stats.wrapText = true;
			// Long stat lists get a smaller font so they fit the card
			int lines = statsText.split("\n").length;
			// Lists of up to 4 lines use 0.85. Longer lists shrink with the line count: 5 lines
			// give 0.73 and 8 lines give 0.475.
			stats.fontScale = lines > 4 ? 0.05f + 3.4f / lines : 0.85f;
		}

		// The health-kit card has no click action and only shows the count and heal amount.
		boolean showRegen = selectedTab == 3 && PlayerProfile.healthKits > 0;
		if(showRegen)
		{
			int slot = weapons.size + gear.size;
			Widget card = addNodeUnder("Inventory/Item", itemsNode);
			list.addChild(card, slot % 2 * 276f, slot / 2 * 134f, 130f);
			for(String name : new String[] { "Title", "BGTopGrey", "BGTopBlue", "BGTopRed", "Expired", "ConsumerEquip", "Equip", "InActive", "BGTopGreen" })
			{
				card.findChild(name).visible = false;
			}
			card.setTextOf("TitleLong", Texts.resolve("TXT_HEALTH_REGENERATION"));
			card.setTextOf("LiveTime", "x" + PlayerProfile.healthKits);
			shrinkLongTexts(card);
			Widget icon = addIcon(card, "Consumer01", "F_HEALTH_REGEN", 115f, 70f);
			if(icon != null)
			{
				icon.offsetX = -70f;
			}
			Widget stats = card.addChild(new Widget(newNodeWith("Stats", "type", "Text", "font", "Myriad", "color", "41ec1a", "width", "135", "height", "70", "paddingX", "130", "paddingY", "34", "textAlignX", "Left", "textAlignY", "Top")));
			stats.textOverride = Localizer.localize("Recupera " + PlayerProfile.healthKitHeal + " de vida\nNa partida: tecla H", "Regenerates " + PlayerProfile.healthKitHeal + " health\nIn the match: H key");
			stats.wrapText = true;
			stats.fontScale = 0.85f;
		}

		boolean showRename = selectedTab == 3 && PlayerProfile.renameCards > 0;
		if(showRename)
		{
			// The rename card goes after the gear and after the health-kit card when that one is
			// shown.
			int slot = weapons.size + gear.size + (showRegen ? 1 : 0);
			Widget card = addNodeUnder("Inventory/Item", itemsNode);
			list.addChild(card, slot % 2 * 276f, slot / 2 * 134f, 130f);
			for(String name : new String[] { "Title", "BGTopGrey", "BGTopBlue", "BGTopRed", "Expired", "ConsumerEquip", "Equip", "InActive", "BGTopGreen" })
			{
				card.findChild(name).visible = false;
			}
			card.setTextOf("TitleLong", Texts.resolve("TXT_RENAME_CARD"));
			card.setTextOf("LiveTime", "x" + PlayerProfile.renameCards);
			shrinkLongTexts(card);
			Widget icon = addIcon(card, "Consumer01", "F_RENAME_CARD", 115f, 70f);
			if(icon != null)
			{
				icon.offsetX = -70f;
			}
			Widget stats = card.addChild(new Widget(newNodeWith("Stats", "type", "Text", "font", "Myriad", "color", "41ec1a", "width", "135", "height", "70", "paddingX", "130", "paddingY", "34", "textAlignX", "Left", "textAlignY", "Top")));
			stats.textOverride = Localizer.localize("Troca o seu apelido\nClique para usar", "Changes your nickname\nClick to use");
			stats.wrapText = true;
			stats.fontScale = 0.85f;
			// Set after the card is built, so a tap opens the rename message.
			setClickAction(card, this::onRenameCardTapped);
		}

		// Empty counts every kind of card that could have been added above.
		boolean empty = weapons.isEmpty() && gear.isEmpty() && !showRegen && !showRename;
		// Tab 4 builds no cards, so it always shows the no-gifts text.
		if(selectedTab == 4)
		{
			addEmptyMessage(itemsNode, Localizer.localize("Nenhum presente.", "No gifts."));
		}
		else if(selectedTab == 3 && empty)
		{
			addEmptyMessage(itemsNode, Localizer.localize("Voce nao tem consumiveis. Compre na aba CONSUMIVEL.", "You have no consumables. Buy them in the CONSUMER tab."));
		}
		else if(empty)
		{
			addEmptyMessage(itemsNode, Localizer.localize("Voce nao tem itens deste tipo. Compre na aba ARMAS.", "You have no items of this type. Buy them in the WEAPON tab."));
		}

		Widget hint = container.addChild(new Widget(newNodeWith("EquipHint", "type", "Text", "font", "Myriad", "color", "9B9B9B", "width", "545", "height", "20", "alignX", "Right", "alignY", "Bottom", "textAlignX", "Left")));
		// Without gear cards, the hint names the active bag as 1-based. The scroll note counts
		// only weapon and gear cards and appears when there are more than 4.
		hint.textOverride = (gear.isEmpty() ? Localizer.localize("EQUIPAR coloca a arma na Bolsa ", "EQUIP puts the weapon in Bag ") + (PlayerProfile.activeBag + 1)
				: Localizer.localize("Clique para equipar / desequipar (um de cada tipo)", "Click to equip / unequip (one of each type)"))
				+ (weapons.size + gear.size > 4 ? Localizer.localize("   (arraste para rolar)", "   (drag to scroll)") : "");
		return list;
	}

	/**
	 * Splits a row of texts into separately colored parts, right-aligned 12 units from the
	 * holder's right edge. The holder's Data child is hidden and used only for its font, height
	 * and vertical padding. texts and colors must have the same length.
	 */
	protected void buildStatRows(Widget holder, String[] texts, String[] colors)
	{
		Widget label = holder.findChild("Data");
		label.visible = false;
		BitmapFont font = view.getFont(label.definition.font);
		GlyphLayout layout = new GlyphLayout();
		float[] widths = new float[texts.length];
		float totalWidth = 0;
		for(int i = 0; i < texts.length; i++)
		{
			layout.setText(font, texts[i]);
			widths[i] = layout.width;
			totalWidth += widths[i];
		}
		// For example, a holder 200 wide with parts 30 and 50 wide starts at 108, placing the
		// parts at x 108 and 138.
		float startX = holder.definition.width - 12f - totalWidth;
		for(int i = 0; i < texts.length; i++)
		{
			// Each part gets 4 extra units of width so its last glyph is not clipped.
			Widget part = holder.addChild(new Widget(newNodeWith("Part" + i, "type", "Text", "font", label.definition.font, "color", colors[i], "width", String.valueOf(widths[i] + 4f), "height", String.valueOf(label.definition.height), "paddingX", String.valueOf(startX), "paddingY", String.valueOf(label.definition.paddingY), "textAlignY", "Middle")));
			part.textOverride = texts[i];
			startX += widths[i];
		}
	}

	@Override
	public void show()
	{
		super.show();
		game.playMusic();
	}

	@Override
	protected void onPreDraw(float delta)
	{
		// Draws the background with its own batch pass, before the UI, so the UI appears on top of
		// it.
		view.batch.setProjectionMatrix(view.camera.combined);
		view.batch.begin();
		// Cover scaling at 16:9: the larger of design width and height * 16/9. For example,
		// 800x600 gives 1066.7x600, centered at x -133.3, which crops the sides.
		float width = Math.max(view.designWidth, view.designHeight * 16f / 9f);
		float height = width * 9f / 16f;
		// Dims the background to 80% brightness. The fire effect is drawn after it in the same
		// pass.
		view.batch.setColor(0.8f, 0.8f, 0.8f, 1f);
		view.batch.draw(backgroundRegion, (view.designWidth - width) / 2f, (view.designHeight - height) / 2f, width, height);
		fireEffect.draw(view.batch, view.designWidth, view.designHeight);
		view.batch.end();
	}

	@Override
	protected void onPostDraw(float delta)
	{
		// The profile popup renders after the base UI so it appears above every other widget.
		super.onPostDraw(delta);
		profilePopup.render();
	}

	@Override
	public void render(float delta)
	{
		// Delta is capped at 0.1 s for the animations so a long frame does not make them jump.
		fireEffect.update(Math.min(delta, 0.1f), view.designWidth, view.designHeight);
		if(waitPopup != null)
		{
			Widget content = waitPopup.children.get(1);
			// Spins the wait icon clockwise at 360 degrees per second, and at most 36 degrees in
			// one frame.
			content.findChild("WaitIcon").rotation -= Math.min(delta, 0.1f) * 360f;
		}
		profilePopup.update(Math.min(delta, 0.1f));
		// Animation state is advanced before the base render so this frame draws the updated
		// values.
		super.render(delta);
	}

	/**
	 * Escape closes the profile popup when it is visible, and true reports that the key was
	 * handled. Other keys are left to the caller.
	 */
	protected boolean handleKeyDown(int keycode)
	{
		if(keycode == Input.Keys.ESCAPE && profilePopup.isVisible())
		{
			profilePopup.close();
			return true;
		}
		return false;
	}

	@Override
	public void dispose()
	{
		// Releases what this instance created: the background texture, the fire effect and the
		// profile popup.
		backgroundTexture.dispose();
		fireEffect.dispose();
		profilePopup.dispose();
	}
}
