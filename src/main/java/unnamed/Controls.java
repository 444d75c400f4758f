/*
 * Keeps the game's input bindings and answers whether an action is pressed. Each Action constant
 * carries Portuguese and English labels, two default codes and a mutable two-slot keys array. That
 * array is global state: the press queries read it, and bindKey, resetKeys and loadKeys rewrite
 * it. Codes from 1000 up stand for mouse buttons, and -1 marks an empty slot; isPressed translates
 * both before querying Gdx.input, and TouchControls results are OR-ed in. saveKeys and loadKeys
 * carry the bindings through Preferences as "key.NAME" strings.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;

public abstract class Controls {
    public enum Action {
        //  Acoes de movimento -> teclas WASD (alfanumericas)
        FORWARD("Frente", "Forward", Keys.W, -1),
        BACK("Trás", "Back", Keys.S, -1),
        LEFT("Esquerda", "Left", Keys.A, -1),
        RIGHT("Direita", "Right", Keys.D, -1),
        JUMP("Pular", "Jump", Keys.SPACE, -1),
        CROUCH("Agachar", "Crouch", Keys.CONTROL_LEFT, Keys.C),

        // Acoes de combate -> botoes do mouse (codigo 1000 + indice do botao do libGDX)
        FIRE("Atirar", "Fire", MOUSE_BASE_CODE, -1),
        AIM("Mirar", "Aim", MOUSE_BASE_CODE + 1, -1),
        RELOAD("Recarregar", "Reload", Keys.R, -1),

        // Acoes de arma
        WEAPON_1("Arma principal", "Primary weapon", Keys.NUM_1, -1),
        WEAPON_2("Pistola", "Pistol", Keys.NUM_2, -1),

        // Itens táticos
        MELEE("Faca", "Melee", Keys.NUM_3, -1),
        GRENADE("Granada", "Grenade", Keys.NUM_4, Keys.G),
        BOMB("Bomba C4", "C4 bomb", Keys.NUM_5, -1),
        DROP_BOMB("Soltar bomba", "Drop bomb", Keys.B, -1),

        // Interacoes e acoes gerais
        SWAP_WEAPON("Trocar arma", "Swap weapon", Keys.Q, -1),
        HEALTH_KIT("Kit de vida", "Health kit", Keys.H, -1),
        PICKUP("Pegar arma", "Pick up weapon", Keys.E, -1),
        CHAT("Bate-papo", "Chat", Keys.T, Keys.ENTER),
        SCOREBOARD("Placar", "Scoreboard", Keys.TAB, -1);

        final String pt, en;
        final int default1, default2;
        /**
         * Slot 0 is the primary binding and slot 1 the secondary; both start at the defaults, and
         * either may hold -1.
         */
        final int[] keys = new int[2];

        Action(String pt, String en, int default1, int default2) {
            this.pt = pt;
            this.en = en;
            this.default1 = default1;
            this.default2 = default2;
            keys[0] = default1;
            keys[1] = default2;
        }

        /**
         * index must be 0 or 1, or the array access throws.
         */
        public int key(int index) {
            return keys[index];
        }

        public String label() {
            return Localizer.localize(pt, en);
        }
    }

    static final int MOUSE_BASE_CODE = 1000;

    /**
     * With edge true, only a press that began this frame counts; with edge false, a held key
     * counts. Mouse codes read as not pressed while touch controls are active.
     */
    private static boolean isPressed(int keyCode, boolean edge) {
        if (keyCode == -1) return false;
        if (keyCode >= MOUSE_BASE_CODE) {
            if (TouchControls.active) return false;
            int button = keyCode - MOUSE_BASE_CODE;
            return edge ? Gdx.input.isButtonJustPressed(button) : Gdx.input.isButtonPressed(button);
        }
        return edge ? Gdx.input.isKeyJustPressed(keyCode) : Gdx.input.isKeyPressed(keyCode);
    }

    public static String getKeyTag(Action action) {
        // Under touch controls, prompts get no tag; otherwise the result looks like "[R] " with a
        // trailing space.
        if (TouchControls.active) return "";
        return "[" + getPrimaryKeyName(action) + "] ";
    }

    public static boolean isAnyJustPressed(Action action) {
        return isPressed(action.keys[0], true) || isPressed(action.keys[1], true) || TouchControls.isPressed(action);
    }

    /**
     * Mouse buttons 0 to 2 get localized names and higher ones are numbered from 1, so code 1004
     * gives "Mouse 5"; keys unknown to Keys.toString fall back to "#" plus the code.
     */
    public static String keyName(int keyCode) {
        if (keyCode == -1) return "-";
        if (keyCode >= MOUSE_BASE_CODE) {
            return switch (keyCode - MOUSE_BASE_CODE) {
                case 0 -> Localizer.localize("Mouse esq.", "Left mouse");
                case 1 -> Localizer.localize("Mouse dir.", "Right mouse");
                case 2 -> Localizer.localize("Mouse meio", "Middle mouse");
                default -> "Mouse " + (keyCode - MOUSE_BASE_CODE + 1);
            };
        }
        return switch (keyCode) {
            case Keys.SPACE -> Localizer.localize("Espaço", "Space");
            case Keys.SHIFT_LEFT -> "Shift";
            case Keys.SHIFT_RIGHT -> Localizer.localize("Shift dir.", "R-Shift");
            case Keys.CONTROL_LEFT -> "Ctrl";
            case Keys.CONTROL_RIGHT -> Localizer.localize("Ctrl dir.", "R-Ctrl");
            case Keys.ALT_LEFT -> "Alt";
            case Keys.TAB -> "Tab";
            case Keys.ENTER -> "Enter";
            default -> {
                String name = Keys.toString(keyCode);
                yield name == null ? "#" + keyCode : name;
            }
        };
    }

    /**
     * A missing entry keeps the current binding. "51,-1" sets both slots, a value with a single
     * number clears the secondary, and any unparsable number restores both defaults for that
     * action.
     */
    static void loadKeys(Preferences prefs) {
        for (Action action : Action.values()) {
            String value = prefs.getString("key." + action.name(), null);
            if (value == null) continue;
            String[] parts = value.split(",");
            try {
                action.keys[0] = Integer.parseInt(parts[0].trim());
                action.keys[1] = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : -1;
            } catch (NumberFormatException ignored) {
                action.keys[0] = action.default1;
                action.keys[1] = action.default2;
            }
        }
    }

    public static String getPrimaryKeyName(Action action) {
        return keyName(action.keys[0]);
    }

    public static boolean isAnyPressed(Action action) {
        return isPressed(action.keys[0], false) || isPressed(action.keys[1], false) || TouchControls.isHeld(action);
    }

    /**
     * Changes only memory; the defaults persist once saveKeys is called.
     */
    public static void resetKeys() {
        for (Action action : Action.values()) {
            action.keys[0] = action.default1;
            action.keys[1] = action.default2;
        }
    }

    /**
     * Writes every action, with empty slots as -1, so loadKeys can restore the exact layout.
     */
    static void saveKeys(Preferences prefs) {
        for (Action action : Action.values())
            prefs.putString("key." + action.name(), action.keys[0] + "," + action.keys[1]);
    }

    /**
     * Keeps each key code in at most one slot. Example: with CROUCH on CONTROL_LEFT and C, binding
     * CONTROL_LEFT to JUMP slot 0 first leaves CROUCH with -1 and C, and the final pass turns that
     * into C and -1. Binding -1 clears just this slot.
     */
    public static void bindKey(Action action, int slot, int keyCode) {
        if (keyCode != -1) { // a key may be bound to only one slot, so clear it everywhere else
            for (Action other : Action.values())
                for (int i = 0; i < 2; i++)
                    if (other.keys[i] == keyCode && (other != action || i != slot))
                        other.keys[i] = -1;
        }
        // slot must be 0 or 1.
        action.keys[slot] = keyCode;
        // move a lone secondary binding into the primary slot
        for (Action other : Action.values())
            if (other.keys[0] == -1 && other.keys[1] != -1) {
                other.keys[0] = other.keys[1];
                other.keys[1] = -1;
            }
    }
}
