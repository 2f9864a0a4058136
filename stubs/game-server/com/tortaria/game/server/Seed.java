/*
 * Stand-in for the game server's content data (world map, questions, cards, missions, shop,
 * announcements). Written from what the app's callers read; used only by the stand-in GameServer.
 */
package com.tortaria.game.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * The seeded, read-only content of the stand-in server: the world (countries → islands → ethnic
 * groups → checkpoints → levels or boss stages), the word bank the stages draw their questions
 * from, the card catalogue, missions, announcements and the diamond shop. Per-player progress
 * lives in GameServer. See GameServer's class comment for the layout of the world.
 */
final class Seed {
    private Seed() {}

    // ---------------------------------------------------------------- JSON helpers
    // Android's org.json throws the checked JSONException from put; these keep the data readable.

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray arr(Collection<?> items) {
        JSONArray a = new JSONArray();
        for (Object item : items) {
            a.put(item);
        }
        return a;
    }

    static JSONArray arr(Object... items) {
        return arr(Arrays.asList(items));
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- cards

    /** Ability of card n at index n - 1: keys known to models/CardAbility. */
    static final String[] CARD_ABILITY = {"1", "5", "4", "7", "8", "16", "2", "3", "10", "23"};
    static final String[] CARD_NAME = {"Owl", "Fox", "Turtle", "Bear", "Deer",
            "Lion", "Rabbit", "Panda", "Crane", "Dragon"};
    static final int CARD_COUNT = CARD_ABILITY.length;
    static final List<String> STARTER_CARDS = Arrays.asList("1", "2", "3");

    static boolean isCard(String sn) {
        try {
            int n = Integer.parseInt(sn);
            return n >= 1 && n <= CARD_COUNT && String.valueOf(n).equals(sn);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static String cardFile(String sn, String suffix) {
        return String.format("files/card/%03d%s.png", Integer.parseInt(sn), suffix);
    }

    /** The avatar head pictures of a player whose avatar is card sn. */
    static String head(String sn, boolean pressed) {
        return String.format("files/avatar/head_%03d%s.png", Integer.parseInt(sn), pressed ? "_pressed" : "");
    }

    /** Card object {card_sn, ability_sn, name, pic, pic_pressed, big_pic}. */
    static JSONObject card(String sn) {
        int i = Integer.parseInt(sn) - 1;
        return obj("card_sn", sn, "ability_sn", CARD_ABILITY[i], "name", CARD_NAME[i],
                "pic", cardFile(sn, "_btn"), "pic_pressed", cardFile(sn, "_btn_pressed"),
                "big_pic", cardFile(sn, "_big"));
    }

    // ---------------------------------------------------------------- questions

    static final String SOUND_EXT = ".wav";
    static final String KK_SLOT = "files/kk/blank.png";
    static final String TONE_SLOT = "files/kk/tone_blank.png";
    static final String SPLIT_LINE = "files/kk/split.png";
    /** Wrong keys added to a keyboard, in this order, skipping values the answer uses. */
    private static final String[] DISTRACTORS = {"o", "m", "h", "b", "d", "i", "g", "e", "p", "ai",
            "s", "t", "uh", "ae", "n", "k", "a"};
    private static final String[] TONES = {"1", "2", "0"};

    /** One kk column of a question. */
    static final class Col {
        final String kk;
        final String tone;
        final String[] types;
        final String[] elements;
        final String mode;
        boolean kkAnswered;
        boolean toneAnswered;

        Col(String kk, String tone, String types, String mode, String... elements) {
            this.kk = kk;
            this.tone = tone;
            this.types = types.isEmpty() ? new String[0] : types.split(",");
            this.mode = mode;
            this.elements = elements;
        }

        boolean isSplit() {
            return kk.equals("-");
        }

        boolean isCombine() {
            return mode.equals("combine");
        }

        Col kkAnswered() {
            kkAnswered = true;
            return this;
        }

        Col toneAnswered() {
            toneAnswered = true;
            return this;
        }

        /** Keys (kk values) that fill the kk block, in drop order. */
        List<String> kkKeys() {
            if (isSplit() || kkAnswered) {
                return Collections.emptyList();
            }
            return isCombine() ? Arrays.asList(elements) : Collections.singletonList(kk);
        }

        /**
         * Checkpoint columns show an empty brick and an empty tone slot until answered; mission
         * columns (V_C shows the kk as the prompt) show the finished brick and tone at once.
         */
        JSONObject toJson(boolean mission) {
            if (isSplit()) {
                return obj("kk", "-", "tone", "", "kk_img", "", "tone_img", SPLIT_LINE,
                        "kk_type", arr(), "kk_is_combination", 0, "answer_mode", "",
                        "kk_element_code_array", arr(), "kk_answered", 0, "tone_answered", 0);
            }
            String toneImg = tone.isEmpty() ? "" : (mission ? tonePic(tone) : TONE_SLOT);
            JSONArray codes = arr(arr((Object[]) (elements.length > 0 ? elements : new String[] {kk})));
            return obj("kk", kk, "tone", tone,
                    "kk_img", mission ? "files/kk/" + kk + ".png" : KK_SLOT,
                    "tone_img", toneImg, "kk_type", arr((Object[]) types),
                    "kk_is_combination", elements.length > 0 ? 1 : 0, "answer_mode", mode,
                    "kk_element_code_array", codes,
                    "kk_answered", kkAnswered ? 1 : 0, "tone_answered", toneAnswered ? 1 : 0);
        }
    }

    /** A brick answered element by element (answer_mode "combine"), or one key if no elements. */
    static Col col(String kk, String tone, String types, String... elements) {
        return new Col(kk, tone, types, elements.length > 0 ? "combine" : "", elements);
    }

    /** A combination brick answered with one key whose value is the whole kk. */
    static Col whole(String kk, String tone, String types, String... elements) {
        return new Col(kk, tone, types, "whole", elements);
    }

    static Col split() {
        return new Col("-", "", "", "");
    }

    static String brick(String kk) {
        return "files/phonetic/" + kk + "_brick.png";
    }

    static String element(String kk, String value) {
        return "files/phonetic/" + kk + "_element_" + value + ".png";
    }

    static String tonePic(String tone) {
        return "files/tone/" + tone + ".png";
    }

    static String keyPic(boolean tone, String value) {
        return "files/keyboard/" + (tone ? "tone_" : "") + value + ".png";
    }

    /** A word of the bank: spelling, meaning (mission answer), borders and kk columns. */
    static final class Word {
        final String text;
        final String meaning;
        final String[] borders;
        final Col[] cols;
        int distractors = 3;

        Word(String text, String meaning, String borders, Col... cols) {
            this.text = text;
            this.meaning = meaning;
            this.borders = borders.split(" ");
            this.cols = cols;
        }

        Word distractors(int n) {
            distractors = n;
            return this;
        }
    }

    /**
     * One column per sound: a starting consonant (kk_type "a"), a vowel carrying the tone ("r"
     * short vowel, "m" compound vowel), an ending consonant ("b" or "g"). kite's "ai" is answered
     * element by element (a, i), bike's "ai" by the one key "ai"; pig's tone and bus's "b" are
     * given; sunset has a split line, two "s" keys and more than 12 keys.
     */
    static final List<Word> WORDS = Arrays.asList(
            new Word("cat", "貓", "1,1", col("k", "", "a"), col("ae", "1", "r"), col("t", "", "b")),
            new Word("dog", "狗", "1,1", col("d", "", "a"), col("o", "1", "r"), col("g", "", "g")),
            new Word("sun", "太陽", "1,1", col("s", "", "a"), col("uh", "1", "r"), col("n", "", "b")),
            new Word("pen", "筆", "1,1", col("p", "", "a"), col("e", "1", "r"), col("n", "", "b")),
            new Word("kite", "風箏", "1,1 3,1", col("k", "", "a"), col("ai", "1", "m", "a", "i"),
                    col("t", "", "b")),
            new Word("bed", "床", "1,1", col("b", "", "a"), col("e", "1", "r"), col("d", "", "b")),
            new Word("pig", "豬", "1,1", col("p", "", "a"), col("i", "1", "r").toneAnswered(),
                    col("g", "", "g")),
            new Word("sunset", "日落", "0,3 3,3", col("s", "", "a"), col("uh", "1", "r"), col("n", "", "b"),
                    split(), col("s", "", "d"), col("e", "2", "r"), col("t", "", "b")).distractors(5),
            new Word("map", "地圖", "1,1", col("m", "", "a"), col("ae", "1", "r"), col("p", "", "g")),
            new Word("bus", "公車", "1,1", col("b", "", "a").kkAnswered(), col("uh", "1", "r"),
                    col("s", "", "b")),
            new Word("bike", "腳踏車", "1,1 3,1", col("b", "", "a"), whole("ai", "1", "m", "a", "i"),
                    col("k", "", "g")),
            new Word("hat", "帽子", "1,1", col("h", "", "a"), col("ae", "1", "r"), col("t", "", "b")));

    static JSONObject wordJson(Word w) {
        JSONArray upper = new JSONArray();
        JSONArray lower = new JSONArray();
        for (char c : w.text.toCharArray()) {
            String color = "aeiou".indexOf(c) >= 0 ? "r" : "b";
            upper.put(obj("color", color, "text", String.valueOf(c).toUpperCase()));
            lower.put(obj("color", color, "text", String.valueOf(c)));
        }
        JSONObject letters = obj("uppercase", upper, "lowercase", lower);
        return obj("r", letters, "b", copy(letters), "word_border", arr((Object[]) w.borders));
    }

    /** The answer keys of a word: kk values and tone values, column by column. */
    static JSONArray keyboard(Word w, int seed) {
        List<JSONObject> keys = new ArrayList<>();
        Set<String> used = new TreeSet<>();
        Set<String> tones = new TreeSet<>();
        for (Col c : w.cols) {
            for (String v : c.kkKeys()) {
                keys.add(obj("type", "kk", "value", v, "img", keyPic(false, v)));
                used.add(v);
            }
            if (!c.tone.isEmpty()) {
                tones.add(c.tone);
                if (!c.toneAnswered) {
                    keys.add(obj("type", "tone", "value", c.tone, "img", keyPic(true, c.tone)));
                }
            }
        }
        int added = 0;
        for (String v : DISTRACTORS) {
            if (added < w.distractors && !used.contains(v)) {
                keys.add(obj("type", "kk", "value", v, "img", keyPic(false, v)));
                added++;
            }
        }
        for (String t : TONES) {
            if (!tones.contains(t)) {
                keys.add(obj("type", "tone", "value", t, "img", keyPic(true, t)));
                break;
            }
        }
        // A fixed order per question: shuffled once with a seed, never again.
        Collections.shuffle(keys, new Random(seed));
        return arr(keys);
    }

    /**
     * A question object {text, word, kk[], keyboard[], sound, answer, options[]}. answer is the
     * meaning; options hold it and three other meanings, answer at position index % 4.
     */
    static JSONObject question(int index, boolean mission) {
        Word w = WORDS.get(index % WORDS.size());
        JSONArray kk = new JSONArray();
        for (Col c : w.cols) {
            kk.put(c.toJson(mission));
        }
        int wi = WORDS.indexOf(w);
        List<String> options = new ArrayList<>();
        for (int k = 1; k <= 3; k++) {
            options.add(WORDS.get((wi + 3 * k + 1) % WORDS.size()).meaning);
        }
        options.add(index % 4, w.meaning);
        return obj("text", w.text, "word", wordJson(w), "kk", kk, "keyboard", keyboard(w, wi + 7),
                "sound", "files/sound/" + w.text + SOUND_EXT, "answer", w.meaning,
                "options", arr(options));
    }

    /**
     * The right answer of a checkpoint question as the app's KkFragment checks it: for each
     * column that is not a split line, the kk keys in order (the elements of a "combine" brick,
     * otherwise the key whose value is the kk), then its tone key if it has a tone. Columns and
     * blocks marked kk_answered / tone_answered are left out. Each entry is
     * {column, tone (boolean), value}.
     */
    static JSONArray answerPlan(JSONObject question) {
        JSONArray plan = new JSONArray();
        JSONArray kks = question.optJSONArray("kk");
        for (int i = 0; kks != null && i < kks.length(); i++) {
            JSONObject c = kks.optJSONObject(i);
            if (c.optString("kk").equals("-")) {
                continue;
            }
            if (c.optInt("kk_answered") != 1) {
                boolean combine = c.optInt("kk_is_combination") == 1
                        && c.optString("answer_mode").equals("combine");
                if (combine) {
                    JSONArray codes = c.optJSONArray("kk_element_code_array").optJSONArray(0);
                    for (int j = 0; j < codes.length(); j++) {
                        plan.put(obj("column", i, "tone", false, "value", codes.optString(j)));
                    }
                } else {
                    plan.put(obj("column", i, "tone", false, "value", c.optString("kk")));
                }
            }
            if (!c.optString("tone").isEmpty() && !c.optString("tone_img").isEmpty()
                    && c.optInt("tone_answered") != 1) {
                plan.put(obj("column", i, "tone", true, "value", c.optString("tone")));
            }
        }
        return plan;
    }

    // ---------------------------------------------------------------- world

    static final class Country {
        String sn;
        final List<Island> islands = new ArrayList<>();
    }

    static final class Island {
        String sn;
        Country country;
        /** Picture number n of files/island/*_n.png. */
        int pic;
        boolean enabled;
        boolean castle;
        final List<Ethnic> ethnics = new ArrayList<>();
    }

    static final class Ethnic {
        String sn;
        Island island;
        /** Picture number n of files/ethnic/*_n.png. */
        int pic;
        boolean enabled;
        boolean passed;
        boolean boss;
        String hintVideo = "";
        String bonusType = "";
        int bonusRemainSecond;
        final List<Checkpoint> checkpoints = new ArrayList<>();
    }

    static final class Checkpoint {
        String sn;
        Ethnic ethnic;
        /** Picture number n of files/checkpoint/btn_n.png, or of files/boss/btn_n.png. */
        int pic;
        boolean enabled;
        boolean passed;
        /** The boss stage of a boss checkpoint, else null. */
        Stage boss;
        final List<Stage> levels = new ArrayList<>();
    }

    /** A playable stage: one level of a checkpoint (index 0..3), or a boss (index -1). */
    static final class Stage {
        String sn;
        Checkpoint checkpoint;
        int index;
        boolean enabled;
        boolean passed;
        boolean skip;
        boolean score;
        int time;
        int host;
        String alphabetMode = "";
        String transferVideo = "";
        int jumpPass;
        int jumpFail;
        int rewardDiamond;
        String rewardCard = "";
        JSONArray questions;

        /** The key of this stage's progress flag and pass records. */
        String key() {
            return index < 0 ? "c" + checkpoint.sn : "l" + sn;
        }
    }

    static final class World {
        final List<Country> countries = new ArrayList<>();
        final Map<String, Country> countryBySn = new LinkedHashMap<>();
        final Map<String, Island> islandBySn = new LinkedHashMap<>();
        final Map<String, Ethnic> ethnicBySn = new LinkedHashMap<>();
        final Map<String, Checkpoint> checkpointBySn = new LinkedHashMap<>();
        final Map<String, Stage> levelBySn = new LinkedHashMap<>();
        final List<Stage> stages = new ArrayList<>();
        private int nextWord;
        private int islands;
        private int ethnics;
        private int checkpoints;
        private int bosses;

        Country country(String sn) {
            Country c = new Country();
            c.sn = sn;
            countries.add(c);
            countryBySn.put(sn, c);
            return c;
        }

        Island island(Country c, String sn, boolean enabled, boolean castle) {
            Island i = new Island();
            i.sn = sn;
            i.country = c;
            i.pic = ++islands;
            i.enabled = enabled;
            i.castle = castle;
            c.islands.add(i);
            islandBySn.put(sn, i);
            return i;
        }

        Ethnic ethnic(Island i, String sn, boolean enabled, boolean passed) {
            Ethnic e = new Ethnic();
            e.sn = sn;
            e.island = i;
            e.pic = ethnics++ % 4 + 1;
            e.enabled = enabled;
            e.passed = passed;
            e.boss = i.castle;
            i.ethnics.add(e);
            ethnicBySn.put(sn, e);
            return e;
        }

        private Checkpoint checkpoint(Ethnic e, String sn, boolean enabled, boolean passed) {
            Checkpoint c = new Checkpoint();
            c.sn = sn;
            c.ethnic = e;
            c.enabled = enabled;
            c.passed = passed;
            e.checkpoints.add(c);
            checkpointBySn.put(sn, c);
            return c;
        }

        private Stage stage(Checkpoint c, String sn, int index, int questionCount) {
            Stage s = new Stage();
            s.sn = sn;
            s.checkpoint = c;
            s.index = index;
            s.questions = new JSONArray();
            for (int q = 0; q < questionCount; q++) {
                s.questions.put(question(nextWord++, false));
            }
            stages.add(s);
            return s;
        }

        /**
         * A checkpoint with four levels; spec has one letter per level: P passed, E enabled,
         * S enabled and skippable, L locked. Level n (0..3) has sn checkpoint sn + (n + 1),
         * 3 questions, time {30, 20, 15, 0}[n], alphabet_mode {"", lowercase, capital, ""}[n],
         * reward 5 + 5n diamonds per pass and card "6" on the first pass of level 1.
         */
        Checkpoint levels(Ethnic e, String sn, boolean enabled, String spec, int jumpPass, int jumpFail) {
            Checkpoint c = checkpoint(e, sn, enabled, spec.equals("PPPP"));
            c.pic = checkpoints++ % 6 + 1;
            int[] time = {30, 20, 15, 0};
            String[] alphabet = {"", "lowercase", "capital", ""};
            for (int n = 0; n < 4; n++) {
                Stage s = stage(c, sn + (n + 1), n, 3);
                char state = spec.charAt(n);
                s.enabled = state != 'L';
                s.passed = state == 'P';
                s.skip = state == 'S';
                s.time = time[n];
                s.alphabetMode = alphabet[n];
                s.jumpPass = jumpPass;
                s.jumpFail = jumpFail;
                s.rewardDiamond = 5 + 5 * n;
                s.rewardCard = n == 1 ? "6" : "";
                c.levels.add(s);
                levelBySn.put(s.sn, s);
            }
            return c;
        }

        /**
         * A boss checkpoint: one stage of 4 questions, 20 s each, 20 diamonds, card "9" on the
         * first pass. Bosses are numbered 1, 2, ... (button files/boss/btn_n.png) and their host
         * (the enemy's character card) is 4 + n.
         */
        Checkpoint boss(Ethnic e, String sn, boolean enabled, boolean passed, int jump) {
            Checkpoint c = checkpoint(e, sn, enabled, passed);
            c.pic = ++bosses;
            Stage s = stage(c, sn, -1, 4);
            s.enabled = enabled;
            s.passed = passed;
            s.time = 20;
            s.host = 4 + c.pic;
            s.alphabetMode = "capital";
            s.jumpPass = jump;
            s.jumpFail = jump;
            s.rewardDiamond = 20;
            s.rewardCard = "9";
            c.boss = s;
            return c;
        }
    }

    /** The seeded world; GameServer's class comment describes it. */
    static World world() {
        World w = new World();
        Country c1 = w.country("1");
        Island i11 = w.island(c1, "11", true, false);
        Ethnic e111 = w.ethnic(i11, "111", true, false);
        e111.hintVideo = GameServer.FILES_URL + "video/hint_1.mp4";
        w.levels(e111, "1111", true, "PESL", 5, 5);
        w.levels(e111, "1112", true, "EEEE", 4, 5);
        w.levels(e111, "1113", false, "ELLL", 5, 5);
        Stage scoreWithVideo = w.levelBySn.get("11112");
        scoreWithVideo.score = true;
        scoreWithVideo.transferVideo = GameServer.FILES_URL + "video/transfer_1.mp4";
        w.levelBySn.get("11123").score = true;
        Ethnic e112 = w.ethnic(i11, "112", true, true);
        e112.bonusType = "HalfHP";
        e112.bonusRemainSecond = 5400;
        w.levels(e112, "1121", true, "PPPP", 3, 4);
        w.levels(e112, "1122", true, "ELLL", 2, 3);
        Ethnic e113 = w.ethnic(i11, "113", true, false);
        e113.boss = true;
        w.boss(e113, "1131", true, true, 4);
        w.boss(e113, "1132", true, false, 4);
        w.boss(e113, "1133", false, false, 4);

        Island castle = w.island(c1, "12", true, true);
        w.boss(w.ethnic(castle, "121", true, true), "1211", true, true, 3);
        w.boss(w.ethnic(castle, "122", true, false), "1221", true, false, 3);
        w.boss(w.ethnic(castle, "123", false, false), "1231", false, false, 3);

        Island i13 = w.island(c1, "13", false, false);
        w.levels(w.ethnic(i13, "131", true, false), "1311", true, "ELLL", 5, 5);

        Country c2 = w.country("2");
        w.levels(w.ethnic(w.island(c2, "21", true, false), "211", true, false), "2111", true, "EELL", 2, 5);
        w.levels(w.ethnic(w.island(c2, "22", false, false), "221", true, false), "2211", true, "ELLL", 5, 5);

        Country c3 = w.country("3");
        w.levels(w.ethnic(w.island(c3, "31", true, false), "311", true, false), "3111", true, "EELL", 1, 5);
        return w;
    }

    // ---------------------------------------------------------------- world JSON

    static JSONObject countryJson(Country c) {
        return obj("sn", c.sn, "enabled", 1, "btn_pic", "files/country/btn_" + c.sn + ".png",
                "game_pic", "files/bg/" + c.sn + "_game.png", "bg_pic", "files/bg/" + c.sn + "_bg.png");
    }

    static JSONObject islandJson(Island i, boolean enabled) {
        String n = i.pic + ".png";
        return obj("sn", i.sn, "enabled", enabled ? 1 : 0, "island_pic", "files/island/island_" + n,
                "island_text", "files/island/text_" + n, "host_text", "files/island/host_text_" + n,
                "host_pic", "files/island/host_" + n, "is_castle", i.castle ? 1 : 0);
    }

    /** btn_pic is the boss button a castle ethnic shows in the castle's boss list. */
    static JSONObject ethnicJson(Ethnic e, boolean enabled, boolean passed) {
        int boss = e.island.castle ? e.checkpoints.get(0).pic : 7;
        return obj("sn", e.sn, "enabled", enabled ? 1 : 0, "passed", passed ? 1 : 0,
                "island_pic", "files/ethnic/ethnic_" + e.pic + ".png",
                "btn_pic", "files/boss/btn_" + boss + ".png", "bonus_type", e.bonusType,
                "bonus_remain_second", e.bonusRemainSecond, "is_boss", e.boss ? 1 : 0);
    }

    static JSONObject ethnicBody(Ethnic e) {
        return obj("sn", e.sn, "ethnic_text", "files/ethnic/text_" + e.pic + ".png",
                "hint_video", e.hintVideo, "is_boss", e.boss ? 1 : 0);
    }

    static JSONObject checkpointJson(Checkpoint c, boolean enabled, boolean passed) {
        String pic = (c.boss != null ? "files/boss/btn_" : "files/checkpoint/btn_") + c.pic + ".png";
        return obj("sn", c.sn, "enabled", enabled ? 1 : 0, "passed", passed ? 1 : 0, "btn_pic", pic);
    }

    static JSONObject levelJson(Stage s, boolean enabled, boolean passed) {
        return obj("level_sn", s.sn, "enabled", enabled ? 1 : 0, "passed", passed ? 1 : 0,
                "btn_pic", "files/level/btn_" + (s.index + 1) + ".png",
                "skip_checkpoint_enabled", s.skip && enabled && !passed ? 1 : 0);
    }

    static JSONObject stageBody(Stage s) {
        return obj("sn", s.sn, "host", s.host, "time", s.time, "alphabet_mode", s.alphabetMode,
                "is_score_stage", s.score ? 1 : 0, "jump_out_layer_pass", s.jumpPass,
                "jump_out_layer_fail", s.jumpFail, "is_boss", s.index < 0 ? 1 : 0);
    }

    // ---------------------------------------------------------------- missions

    static final class Mission {
        final String sn;
        final String title;
        final String method;
        final boolean enabled;
        final String status;
        final JSONArray questions = new JSONArray();

        Mission(String sn, String title, String method, boolean enabled, String status, int... words) {
            this.sn = sn;
            this.title = title;
            this.method = method;
            this.enabled = enabled;
            this.status = status;
            for (int i = 0; i < words.length; i++) {
                JSONObject q = question(words[i], method.equals("V_C"));
                // The answer moves through the four positions from question to question.
                JSONArray o = q.optJSONArray("options");
                List<String> options = new ArrayList<>();
                for (int k = 0; k < o.length(); k++) {
                    options.add(o.optString(k));
                }
                options.remove(q.optString("answer"));
                options.add(i % 4, q.optString("answer"));
                put(q, "options", arr(options));
                questions.put(q);
            }
        }
    }

    static final int MISSION_TIME = 10;

    static final List<Mission> MISSIONS = Arrays.asList(
            new Mission("1", "Words of the day (E_C)", "E_C", true, "none", 0, 1, 2, 3),
            new Mission("2", "Sounds of the day (V_C)", "V_C", true, "none", 4, 5, 6, 7, 8, 9, 10, 11),
            new Mission("3", "Yesterday's words", "E_C", true, "pass", 9, 10, 11),
            new Mission("4", "Yesterday's sounds", "V_C", true, "fail", 1, 3, 5),
            new Mission("5", "Coming soon", "E_C", false, "none", 0, 2, 4));

    // ---------------------------------------------------------------- announcements, shop

    /** {sn, type, title, content, read by default}. */
    static final String[][] ANNOUNCEMENTS = {
            {"1", "game", "A new island opens", "The castle island is open: beat its three bosses.", "0"},
            {"2", "system", "Server maintenance", "The server rests on Monday from 02:00 to 04:00.", "1"},
            {"3", "system", "Welcome", "Welcome to Tortaria! Spell the words with KK bricks.", "0"},
            {"4", "game", "Double diamonds", "All stages give double diamonds this weekend.", "1"},
    };

    static final List<JSONObject> STORE = Arrays.asList(
            obj("product_id_android", "diamond_60", "qty", 60, "price", "0.99", "price_cn", "6",
                    "pic", "files/store/diamond_1.png"),
            obj("product_id_android", "diamond_330", "qty", 330, "price", "4.99", "price_cn", "30",
                    "pic", "files/store/diamond_2.png"),
            obj("product_id_android", "diamond_1200", "qty", 1200, "price", "14.99", "price_cn", "98",
                    "pic", "files/store/diamond_3.png"));

    static JSONObject product(String productId) {
        for (JSONObject p : STORE) {
            if (p.optString("product_id_android").equals(productId)) {
                return p;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- asset paths

    /**
     * Every asset path the seeded data can lead the app to open: paths in the JSON it hands out,
     * and the paths AppResource derives from its values (bricks, kk elements, tones, letters,
     * cards and character pictures).
     */
    static Set<String> assetPaths() {
        Set<String> paths = new TreeSet<>();
        World w = world();
        List<Object> json = new ArrayList<>();
        for (Country c : w.countries) {
            json.add(countryJson(c));
            for (Island i : c.islands) {
                json.add(islandJson(i, true));
                for (Ethnic e : i.ethnics) {
                    json.add(ethnicJson(e, true, true));
                    json.add(ethnicBody(e));
                    for (Checkpoint cp : e.checkpoints) {
                        json.add(checkpointJson(cp, true, true));
                        for (Stage s : cp.levels) {
                            json.add(levelJson(s, true, false));
                        }
                    }
                }
            }
        }
        for (Stage s : w.stages) {
            json.add(s.questions);
            json.add(s.transferVideo);
            if (s.host > 0) {
                paths.add(String.format("files/card/%03d.png", s.host));
            }
        }
        for (Mission m : MISSIONS) {
            json.add(m.questions);
        }
        for (int n = 1; n <= CARD_COUNT; n++) {
            String sn = String.valueOf(n);
            json.add(card(sn));
            paths.addAll(Arrays.asList(cardFile(sn, ""), cardFile(sn, "_card_normal"),
                    head(sn, false), head(sn, true)));
        }
        json.addAll(STORE);
        collect(json, paths);
        for (int n = 0; n < WORDS.size(); n++) {
            JSONObject q = question(n, false);
            for (char c : q.optString("text").toCharArray()) {
                for (String suffix : new String[] {"", "_r", "_s", "_s_r"}) {
                    paths.add("files/alphabet/alphabet_" + c + suffix + ".png");
                }
            }
            for (Col c : WORDS.get(n).cols) {
                if (c.isSplit()) {
                    continue;
                }
                paths.add(brick(c.kk));
                if (!c.tone.isEmpty()) {
                    paths.add(tonePic(c.tone));
                }
                if (c.isCombine()) {
                    for (String e : c.elements) {
                        paths.add(element(c.kk, e));
                    }
                }
            }
            JSONArray keys = q.optJSONArray("keyboard");
            for (int k = 0; k < keys.length(); k++) {
                if (keys.optJSONObject(k).optString("type").equals("tone")) {
                    paths.add(tonePic(keys.optJSONObject(k).optString("value")));
                }
            }
        }
        paths.add("files/bg/3_game.png");
        paths.remove("");
        return paths;
    }

    private static void collect(Object value, Set<String> paths) {
        if (value instanceof String && ((String) value).startsWith("files/")) {
            paths.add((String) value);
        } else if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                collect(o, paths);
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                collect(a.opt(i), paths);
            }
        } else if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                collect(o.opt(it.next()), paths);
            }
        }
    }
}
