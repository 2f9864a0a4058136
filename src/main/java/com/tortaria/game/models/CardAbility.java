/*
 * getInstance maps a card serial string to an ability object. It starts from a default whose
 * counts and bonuses are zero, whose hint list is empty and whose flags are false, then sets only
 * the fields that its switch case names. Serials with no case, and the public constructor, yield
 * that default. Results are read through getters, and getHintKkTypes hands out the object's own
 * list.
 */
package com.tortaria.game.models;

import java.util.ArrayList;

public class CardAbility {

    /**
     * sn must not be null, since switching on a null String throws NullPointerException; matching
     * is exact and case-sensitive.
     */
    static public CardAbility getInstance(String sn) {

        CardAbility ability = new CardAbility();

        switch (sn) {

            // Same hints as candle, with hintCount -1 instead of 1.
            case "candle_debug":
                ability.hintCount = -1; // 顯示ＫＫ前綴
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                ability.hintTone = true;
                break;
            case "candle":
                ability.hintCount = 1; // 顯示ＫＫ前綴
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                ability.hintTone = true;
                break;
            // Same count and six hint types as candle, but without the tone hint.
            case "1":
                ability.hintCount = 1; // 顯示ＫＫ前綴
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                break;
            // Cards 2, 9, 27 and 33 all hint only type r, differing in hintCount: 1, 2, 3 and -1.
            case "2":
                ability.hintCount = 1; // 顯示短母音前綴
                ability.hintKkTypes.add("r");
                break;
            // Cards 3, 13, 29 and 34 hint types b and g with hintCount 1, 2, 3 and -1; card 25
            // differs by listing only g.
            case "3":
                ability.hintCount = 1; // 顯示尾音前綴
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                break;
            // Cards 4, 11 and 18 change only timeBonus, to 5, 10 and 15.
            case "4":
                ability.timeBonus = 5;
                break;
            // Tone-only cards 5, 12, 28 and 32 set hintTone with hintCount 1, 2, 3 and -1 and
            // leave the type list empty.
            case "5":
                ability.hintCount = 1;
                ability.hintTone = true;
                break;
            // Cards 1, 6, 24 and 23 share the six-type list with hintCount 1, 2, 3 and -1.
            case "6":
                ability.hintCount = 2; // 顯示ＫＫ前綴
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                break;
            // def is set by cards 7 and 19 to 0.2, by card 20 to 0.35, and by cards 14 and 21 to
            // 0.5.
            case "7":
                ability.def = 0.2f;
                break;
            // Only card 8 sets hpRecover.
            case "8":
                ability.hpRecover = true;
                break;
            case "9":
                ability.hintCount = 2; // 顯示短母音前綴
                ability.hintKkTypes.add("r");
                break;
            // Cards 10, 30, 31 and 35 hint only type m, with hintCount 1, 2, 3 and -1.
            case "10":
                ability.hintCount = 1;     // 顯示複合母音前綴
                ability.hintKkTypes.add("m");
                break;
            case "11":
                ability.timeBonus = 10;
                break;
            case "12":
                ability.hintCount = 2;
                ability.hintTone = true;
                break;
            case "13":
                ability.hintCount = 2; // 顯示尾音前綴
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                break;
            case "14":
                ability.def = 0.5f;
                break;
            // atk is 0.5 for cards 15 and 17, 0.2 for card 16 and 1 for card 22.
            case "15":
                ability.atk = 0.5f;
                break;
            case "16":
                ability.atk = 0.2f;
                break;
            case "17":
                ability.atk = 0.5f;
                break;
            case "18":
                ability.timeBonus = 15;
                break;
            case "19":
                ability.def = 0.2f;
                break;
            case "20":
                ability.def = 0.35f;
                break;
            case "21":
                ability.def = 0.5f;
                break;
            case "22":
                ability.atk = 1f;
                break;
            case "23":
                ability.hintCount = -1; // 顯示ＫＫ前綴
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                break;
            case "24":
                ability.hintCount = 3; // 顯示ＫＫ前綴
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                break;
            case "25":
                ability.hintCount = 3; // 顯示尾音前綴
                ability.hintKkTypes.add("g");
                break;
            // Card 26 is the only one hinting type a alone.
            case "26":
                ability.hintCount = 2;     // 顯示短子音前綴
                ability.hintKkTypes.add("a");
                break;
            case "27":
                ability.hintCount = 3; // 顯示短母音前綴
                ability.hintKkTypes.add("r");
                break;
            case "28":
                ability.hintCount = 3;
                ability.hintTone = true;
                break;
            case "29":
                ability.hintCount = 3; // 顯示尾音前綴
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                break;
            case "30":
                ability.hintCount = 2;     // 顯示複合母音前綴
                ability.hintKkTypes.add("m");
                break;
            case "31":
                ability.hintCount = 3;     // 顯示複合母音前綴
                ability.hintKkTypes.add("m");
                break;
            case "32":
                ability.hintCount = -1;
                ability.hintTone = true;
                break;
            case "33":
                ability.hintCount = -1;     // 顯示短母音前綴
                ability.hintKkTypes.add("r");
                break;
            case "34":
                ability.hintCount = -1; // 顯示尾音前綴
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                break;
            case "35":
                ability.hintCount = -1;     // 顯示複合母音前綴
                ability.hintKkTypes.add("m");
                break;
        }

        // There is no default branch, so an unmatched serial returns the untouched default object.
        return ability;
    }

    private int hintCount = 0;
    /**
     * Each object gets a fresh list; getHintKkTypes returns it directly, so a caller that edits it
     * changes this ability.
     */
    private ArrayList<String> hintKkTypes = new ArrayList<>();
    private boolean hintTone = false;
    private float timeBonus = 0;    // +？%回合解題時間？秒
    private float def = 0;          // ？%血量防禦無效
    private float atk = 0;          // +？%攻擊力
    private boolean hpRecover = false;

    public CardAbility() {}

    public int getHintCount() {
        return hintCount;
    }

    public ArrayList<String> getHintKkTypes() {
        return hintKkTypes;
    }

    public boolean isHintTone() {
        return hintTone;
    }

    public float getTimeBonus() {
        return timeBonus;
    }

    public float getDef() {
        return def;
    }

    public float getAtk() {
        return atk;
    }

    public boolean isHpRecover() {
        return hpRecover;
    }
}
