/*
 * Keeps the game's shared assets in static fields: packed image sheets, images copied out of
 * sheets for the cover, choose menu and stage backgrounds, and fixed text and speaker tables built
 * once in the static initializer. Each sheet loader builds a PackedImageBank from a named pack,
 * calls closeStream, and stores it in its field. The matching release method clears that bank's
 * cache and sets the field to null. The cover, choose-menu and background loaders instead use the
 * shared tempSheet: they open a pack, copy images into fields, then clear and drop tempSheet, so
 * the copied images stay reachable after the sheet is gone. Nothing stops a second load without a
 * release; it simply overwrites the field.
 */
package game;

import app.resource.PackedImageBank;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members, and its constructor is private, so code outside this class reaches
 * everything through the class name.
 */
public final class Resources {
    /**
     * Each sheet field below is non-null only between a successful load and its release, for those
     * that have load and release methods here. If the PackedImageBank constructor throws, the
     * loader swallows it and the field keeps whatever it held before, usually null.
     */
    public static PackedImageBank playerSheet;

    public static PackedImageBank effectSheet;

    public static PackedImageBank bulletSheet;

    public static PackedImageBank enemySheet;

    public static PackedImageBank elementSheet;

    public static PackedImageBank juSheet;

    public static PackedImageBank friendSheet;

    public static PackedImageBank arcSheet;

    public static PackedImageBank miniGameSheet;

    public static PackedImageBank bossSheet;

    public static PackedImageBank npcSheet;

    public static PackedImageBank orangSheet;

    /**
     * The stage images are set by loadBackground, and which ones are set depends on the stage
     * index. Fields that a given index does not touch keep their earlier values, so
     * releaseBackground must run before loading another stage or stale images from the previous
     * stage remain.
     */
    public static Image stageMain;

    public static Image stageAlt;

    public static Image stageLeft;

    public static Image stageRight;

    public static Image stageTop;

    public static Image stageBottom;

    public static Image stageExtra;

    public static Image stageDeco;

    /**
     * These hold images 0 to 4 of the "choose" pack, copied by loadChooseMenu. They stay valid
     * after that method drops its temporary sheet.
     */
    public static Image chooseImage0;

    public static Image chooseImage2;

    public static Image chooseImage1;

    public static Image chooseImage3;

    public static Image chooseImage4;

    /**
     * Each coverImageN that loadCover assigns holds image N of the "cov" pack, so coverImage7 is
     * image 7. The declaration order here does not follow the index order.
     */
    public static Image coverImage3;

    public static Image coverImage16;

    public static Image coverImage13;

    public static Image coverImage14;

    public static Image coverImage12;

    public static Image coverImageUnused;

    public static Image coverImage17;

    public static Image coverImage4;

    public static Image coverImage0;

    public static Image coverImage2;

    public static Image coverImage10;

    public static Image coverImage5;

    public static Image coverImage6;

    public static Image coverImage11;

    public static Image coverImage15;

    public static Image coverImage18;

    public static Image coverImage1;

    public static Image coverImage9;

    public static Image coverImage7;

    public static Image coverImage8;

    /**
     * Scratch sheet shared by loadChooseMenu, loadBackground and loadCover. Each of those methods
     * clears its cache and sets it back to null before returning.
     */
    private static PackedImageBank tempSheet;

    /**
     * weaponNames has 3 entries but weaponDescriptions has 16, so an index valid for the
     * descriptions, such as 5, is out of range for the names.
     */
    public static final String[] weaponNames;

    public static final String[] weaponDescriptions;

    public static final String[] storyIntro;

    public static final String[] controlHints;

    public static final String[] creditsLines;

    public static final String[] contactInfo;

    public static final String[] stageNames;

    public static final String[] characterNames;

    /**
     * storyLineSpeakers has 27 values in the range 0 to 5, and endingSpeakers has 14 values in the
     * range 1 to 11. Both ranges fall within characterNames' indices 0 to 11, whose index 0 is the
     * empty string.
     */
    public static final byte[] storyLineSpeakers;

    public static final byte[] endingSpeakers;

    /**
     * flagsOn holds five 1s and flagsOff holds five 0s. Both are final references, but their
     * elements can still be written.
     */
    public static final byte[] flagsOn;

    public static final byte[] flagsOff;

    public static final String[] storyScript;

    /**
     * This array and dialogueOneFlags are both 18 long and are read in pairs by index. Keep their
     * lengths equal when editing either one.
     */
    public static final byte[] dialogueOneSpeakers;

    public static final byte[] dialogueOneFlags;

    /**
     * Holds 18 lines, the same count as the two parallel byte arrays above. In those arrays the
     * flag is 0 exactly where the speaker is 1, and 2 everywhere else.
     */
    public static final String[] dialogueOne;

    /**
     * dialogueTwoSpeakers, dialogueTwoFlags and forestDialogue each have 2 entries.
     */
    public static final byte[] dialogueTwoSpeakers;

    public static final byte[] dialogueTwoFlags;

    public static final String[] forestDialogue;

    /**
     * dialogueThreeSpeakers and dialogueThreeFlags have 3 entries, but campDialogue has 9. Only
     * its first three lines lack a speaker prefix; lines four to nine begin with the speaker's
     * name and a full-width colon.
     */
    public static final byte[] dialogueThreeSpeakers;

    public static final byte[] dialogueThreeFlags;

    public static final String[] campDialogue;

    /**
     * riverSpeakers, riverFlags and riverExtraFlags are each 7 entries long and line up by index.
     * riverSpeakers contains 0, which maps to characterNames' empty entry.
     */
    public static final byte[] riverSpeakers;

    public static final byte[] riverFlags;

    public static final byte[] riverExtraFlags;

    /**
     * From here on, every dialogue line carries its speaker inside the text as a name followed by
     * a full-width colon. Lines that begin with a hint label are the exception.
     */
    public static final String[] underwaterDialogue;

    public static final String[] captainDialogue;

    public static final String[] volcanoDialogue;

    public static final String[] castleDialogue;

    public static final String[] grassDialogue;

    public static final String[] guardDialogue;

    public static final String[] hungerDialogue;

    public static final String[] mazeDialogue;

    public static final String[] finalDialogue;

    static {
        // Runs once, when the class is first initialised, and assigns every final table. The
        // arrays stored only in local variables are discarded once the block ends.
        String[] menuItems = {"新游戏",  "读取记录",  "迷你游戏",  "游戏设置",  "帮助关于",  "退出游戏"};
        String[] scaleOptions = {"关闭",  "小",  "中",  "大"};
        String[] storyMenuItems = {"故事简介", "操作指南", "客服信息", "关于游戏"};
        String[] settingsMenuItems = {"返回游戏", "帮助关于", "游戏设置", "回主菜单", "退出游戏"};
        weaponNames = new String[]{"空气炮",  "百发百中枪",  "SL烟囱" };
        weaponDescriptions = new String[]{"空气炮，远程直线攻击，射速慢。", "百发百中手枪，远程自动寻敌攻击，射速快。", "SL烟囱，可以向前疾冲，越过沟壑。", "愿望之星，可将当前屏幕内的受击物体击碎。", "随意门，进入秘密场景，内有大量金币奖励哦。", "小铜锣烧，回复主角1格血值。",
                "地下探险车，可以钻入地下，开辟通往支线关的路径。","竹蜻蜓飞行器，可以在空中飞行，飞行时不可使用武器道具。", "万能大炮，将主角打至高处，达到一般跳跃达不到的高度。","变大变小隧道，使主角身材变小，进入正常状态不能进入的场景。","安慰仪，暂时无敌，遭受敌人攻击会额外获得金币作为安慰。","万能缰绳，可以骑乘大猩猩撞飞敌人。",
                "实物标靶，射击屏幕中的物品，就会命中真正物品的射击小游戏。", "平衡轴承旱冰鞋，操作胖虎滑旱冰的小游戏。", "钓鱼手套，操作小夫乘船在湖面上钓鱼的小游戏。", "前进标志，操作静香在迷宫中为伙伴留下指路“前进标志”的小游戏。"};
        storyIntro = new String[]{"这一次，哆啦A梦和", "大雄来到了十六世", "纪的大海盗时代，", "在那里有着穷凶极", "恶的海盗，秘密的", "洞穴，诡异的海盗", "基地，处处隐藏着", "危险，到底会发生", "哪些精彩的故事呢", "，那就和哆啦A梦一", "起玩转海盗岛大冒", "险吧！"};
        String[] introLines = {"这一次，哆啦A梦和大雄来到了十六世", "纪的大海盗时代，在那里有着穷凶极", "恶的海盗，秘密的洞穴，诡异的海盗", "基地，处处隐藏着危险，到底会发生", "哪些精彩的故事呢，那就和哆啦A梦一", "起玩转海盗岛大冒险吧！"};
        controlHints = new String[]{"2键:上跳",  "1/3:斜跳",  "4/6:左右移动",  "5键:攻击"};
        creditsLines = new String[]{"哆啦A梦", "海盗岛大冒险",  "",  "该游戏名称及所有",  "相关的人物、道具、",  "图标等设计的著作", "权均为",  "EXAMPLE RIGHTS HOLDER", "所有",  "",  "Developed by",  "ExampleStudio",  "中国大陆地区由", "示例公司发行"};
        String[] creditsLinesAlt = {"哆啦A梦", "海盗岛大冒险",  "",  "该游戏名称及所有",  "相关的人物、道具、",  "图标等设计的著作", "权均为",  "EXAMPLE RIGHTS", "HOLDER", "所有", "","Developed by",  "ExampleStudio",  "中国大陆地区由", "示例公司发行"};
        String[] creditsLinesShort = {"哆啦A梦海盗岛大冒险", "", "该游戏名称及所有相关的人物、道具、", "图标等设计的著作权均为", "EXAMPLE RIGHTS HOLDER", "所有", "Developed by ExampleStudio", "中国大陆地区由示例公司发行"};
        contactInfo = new String[]{"电话：",  "000-00000000",  "Email：",  "help@support.example"};
        String[] copyrightLines = {"\u00a9 EXAMPLE-RIGHTS,", "SAMPLE PRESS, SAMPLE BROADCAST,", "SAMPLE STUDIO,", "SAMPLE AGENCY", "\u00a9 1970-2009 Example Rights"};
        stageNames = new String[]{"主线1关",  "主线2关",  "主线3关",  "主线4关",  "主线5关",  "主线6关",  "主线7关",  "主线8关",  "支线1关",  "支线2关",  "支线3关",  "支线4关",  "实物标靶",  "旱冰",  "钓鱼",  "迷宫",  "BOSS关"};
        characterNames = new String[]{"", "哆啦A梦",  "大雄", "静香", "胖虎", "小夫", "船长", "水手乙", "水手甲", "众水手", "大雄、胖虎", "静香、小夫"};
        storyLineSpeakers = new byte[]{0, 4, 3, 2, 5, 2, 5, 4, 2, 5, 2, 5, 2, 5, 2, 0, 1, 2, 1, 2, 1, 2, 0, 0, 0, 0, 0};
        endingSpeakers = new byte[]{2, 5, 3, 4, 6, 7, 1, 8, 2, 1, 6, 10, 9, 11};
        flagsOn = new byte[]{1, 1, 1, 1, 1};
        flagsOff = new byte[]{0, 0, 0, 0, 0};
        storyScript = new String[]{"糟糕啦！我把大雄他们丢了。", "但愿他们能安然无恙，千万不要被海盗抓住呀！", "咦！？", "岛的那边停着两艘船耶…好像是大雄他们所乘的商船和那艘海盗船呀！难道他们已经被海盗抓住了？", "我还是赶快过去看看吧。", "好奇怪的台阶，击碎它们貌似有秘密通道呢！"};
        dialogueOneSpeakers = new byte[]{1, 1, 6, 1, 6, 1, 6, 1, 6, 1, 6, 2, 1, 2, 1, 2, 1, 2};
        dialogueOneFlags = new byte[]{0, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 2, 0, 2, 0, 2, 0, 2};
        dialogueOne = new String[]{"哎呀，在船上找了半天了，都没有发现大雄他们呀！", "哇，被发现啦！", "哇，秃头海怪！", "？！秃头海怪……", "海怪大人，不要吃我呀，你要什么我都给你！", "可是……", "啊！不要啊！海怪大人，只要不吃我，让我做什么都行！", "…厄，好吧。那你告诉我，这艘船上的人被你们抓到哪里去了？", "他们都被押到岛的中央的湖中岛上关起来了。", "嗯，我知道了。你可以走啦。", "真的吗？！…谢谢海怪大人…", "哆啦A梦！", "哇，大雄！太好了，终于找到你了！", "是呀，我就知道你一定会来救我的！", "胖虎他们呢？", "哎呀，海盗登船后很混乱，我和他们都被冲散了。后来我看见这里很隐秘，就藏了进去。", "嗯，我想胖虎他们恐怕已经被海盗抓上岛了。刚才我遇到了一个笨笨的海盗，居然把我当成了什么海怪，不过我也从他那里知道了海盗关押俘虏的地方。我们赶快去把他们救出来吧！", "好啊！我们出发吧。"};
        dialogueTwoSpeakers = new byte[]{2, 1};
        dialogueTwoFlags = new byte[]{1, 0};
        forestDialogue = new String[]{"好诡异的森林呀！不会突然跑出什么吃人的妖怪来吧？", "别瞎想了，大雄。根本不会有那种东西的啦！我们走吧。"};
        dialogueThreeSpeakers = new byte[]{2, 1, 2};
        dialogueThreeFlags = new byte[]{1, 0, 1};
        campDialogue = new String[]{"哆啦A梦，我们歇会吧，我走不动了啦！", "伙伴们还等着我们去救他们呢，可不能在这个时候休息呀！","你说的对，哆啦A梦。我们一定会把伙伴们救出来的。那我们继续前进吧。","胖虎：大雄、哆啦A梦，我在这里啦！","大雄：哇，是胖虎耶！","哆啦A梦：胖虎，你怎么会在树上的呀？小夫和静香还好吗？","胖虎：唉，我和小夫、静香在船上被海盗抓住了。海盗们把我们和其他的船员一起押送到岛上，半路上我趁海盗分神的机会跑了出来。然后便跟踪他们来到了这里，大家被海盗带到湖中的小岛上了。刚才我在树上正在眺望岛上的情况，并想着怎样渡水把他们也救出来呢，结果看到你们从树下经过。","哆啦A梦：啊！我听之前的笨海盗也提过那个地方耶。正好，我们使用超级鼻管，然后从水下走到岛上去吧。","大雄：好主意，那我们走吧。"};
        riverSpeakers = new byte[]{1, 4, 3, 2, 5, 0, 1};
        riverFlags = new byte[]{0, 2, 2, 2, 0, 0, 0};
        riverExtraFlags = new byte[]{1, 1, 0, 0, 0, 0, 2};
        underwaterDialogue = new String[]{"大雄：好奇妙的感觉呀！", "胖虎：是呀！", "哆啦A梦：大家小心点，水下可能有意想不到的危险呦。"};
        captainDialogue = new String[]{"胖虎：终于上岸了。", "哆啦A梦：是啊！", "大雄：我们快点找找小夫和静香吧！", "大雄：哇，是小夫耶！", "小夫：大雄，胖虎、哆啦A梦，终于见到你们了。","胖虎：小夫，你没事吧？我们都很担心你耶！", "小夫：我没事。", "哆啦A梦：小夫，静香呢？", "小夫：没有耶，海盗们把我一个人关在这里后，就把静香带走了，现在我也不知道她在哪里了。", "大雄：啊！那可怎么办呀？", "哆啦A梦：别担心，我想静香只是被关在了别的地方了吧。", "船长：你们说的静香，就是和你们一起出现在我商船上的小女孩吧？", "哆啦A梦：是啊！您是不是知道她被海盗带到哪里去啦？", "船长：是的。这里是很有名的海盗岛。岛上有一座城堡，是海盗头领居住的地方，而且他们会把重要俘虏关在那里，以便将来索要赎金。可能海盗把你们的小伙伴当成了哪国的公主了，把她带到那里了吧。", "哆啦A梦：原来是这样啊！真是感谢您了。", "船长：如果不是你们的营救，我和我的船员也是无法脱困的，应该是我们感谢你们才对。", "大雄：哆啦A梦，我们还是快点出发，去救静香吧。"};
        volcanoDialogue = new String[]{"小夫：哇，这里好热呀！", "大雄：到处都是岩浆，当然热了。", "胖虎：没什么的，小心一点就可以了。", "哆啦A梦：是呀。通过这里我们就能到达城堡了。大家加油呀！"};
        castleDialogue = new String[]{"大雄：终于进入城堡了。", "胖虎：是呀，我们赶快寻找静香吧。", "大雄：啊！静香，我们可找到你啦！", "静香：大雄，你们终于来啦！", "胖虎：大家都能平安无事，真是太好了。", "小夫：这里还很危险，我们还是先离开这里再说吧。", "哆啦A梦：不行呀！我们必须还要找到航时机呢，否则无法回去呀！", "静香：航时机好像被海盗们搬到储藏财宝的地方，而且那里是由海盗头领亲自看管的呀！", "胖虎：没关系，我们一定会战胜海盗的。"};
        grassDialogue = new String[]{"哆啦A梦：哇，大雄！这片草丛里藏着好多海盗呀！我要被他们抓住了！", "大雄：别担心，哆啦A梦。让我用“实物标靶”来帮你。", "提示：按5键开枪攻击海盗吧，不要打到哆啦A梦哦。"};
        guardDialogue = new String[]{"哆啦A梦：哎呀！前面有一群海盗在把守路口，这可怎么办呀？", "胖虎：没关系，让我去引开他们好了。", "哆啦A梦：先穿上“平衡轴承旱冰鞋”吧，把他们引开后我们在前面的路口汇合。"};
        hungerDialogue = new String[]{"大雄：哆啦A梦，我好饿呀！", "胖虎：是呀，我的肚子也开始叫唤了。", "哆啦A梦：是该吃点东西了，我这有“钓鱼手套”，你们谁去湖上钓几条鱼回来呀？", "小夫：你们都很累了，还是我去吧。"};
        mazeDialogue = new String[]{"大雄：想不到城堡里还有这样的迷宫呀！", "小夫：咱们这样走进去恐怕很容易迷路吧！还是派个人打头阵带路比较安全吧。", "胖虎：让我来好了！", "小夫：胖虎还是算了吧，不要害我们全都困在迷宫里啦！", "胖虎：你说什么！", "静香：好啦，还是让我来带路吧，我最擅长走迷宫了。", "哆啦A梦：好啊，还是静香比较让人放心呀！静香，这是“前进标志”，你在沿路贴下它们，我们就可以顺着你的路线走出迷宫了。"};
        finalDialogue = new String[]{"静香：不好啦！海盗头领发现我们了！", "哆啦A梦：你们先去角落里躲一下，让我用反射斗篷来对付他啦！"};
    }

    /**
     * No code in this class calls the constructor; it only prints a trace line.
     */
    private Resources() {
        System.out.println("new Res()!!");
    }

    /**
     * Builds the "orang" sheet with the given counts and closes its stream. Any exception is
     * swallowed, so callers cannot tell that the load failed except by checking orangSheet.
     */
    public static void loadOrang() {
        try {
            orangSheet = new PackedImageBank("orang",13, 3);
            orangSheet.closeStream();
        } catch (Exception ignored) {

        }
    }

    /**
     * Does nothing when the sheet was never loaded or already released. Otherwise it frees the
     * cache before dropping the reference.
     */
    public static void releaseOrang() {
        if (orangSheet != null) {
            orangSheet.clearCache();
            orangSheet = null;
        }
    }

    /**
     * Same pattern as loadOrang, for the "npc" pack. If closeStream throws, the field still holds
     * the newly built bank.
     */
    public static void loadNpc() {
        try {
            npcSheet = new PackedImageBank("npc",24, 5);
            npcSheet.closeStream();
        } catch (Exception ignored) {
        }
    }

    public static void releaseNpc() {
        if (npcSheet != null) {
            npcSheet.clearCache();
            npcSheet = null;
        }
    }

    /**
     * Only id 104 loads a sheet. Any other id, or a failed load, leaves bossSheet as it was.
     */
    public static void loadBoss(int bossId) {
        switch (bossId) {
            case 104:
                try {
                    Resources.bossSheet = new PackedImageBank("boss",9, 3);
                    Resources.bossSheet.closeStream();
                } catch (Exception ignored) {
                }
            // Case 104 has no break and falls into this empty default, which has no effect.
            default:
        }
    }

    public static void releaseBoss() {
        if (Resources.bossSheet != null) {
            Resources.bossSheet.clearCache();
            Resources.bossSheet = null;
        }
    }

    public static void loadMiniGame(int miniGameId) {
        try {
            // Only ids 100 to 103 load a sheet; any other id leaves miniGameSheet as it was. A
            // successful load replaces the field without clearing the previous sheet's cache, so
            // call releaseMiniGame first when switching.
            switch (miniGameId) {
                case 100:
                    Resources.miniGameSheet = new PackedImageBank("shoot",10, 15);
                    Resources.miniGameSheet.closeStream();
                    break;
                case 101:
                    Resources.miniGameSheet = new PackedImageBank("skating",2, 2);
                    Resources.miniGameSheet.closeStream();
                    break;
                case 102:
                    Resources.miniGameSheet = new PackedImageBank("fishing",15, 15);
                    Resources.miniGameSheet.closeStream();
                    break;
                case 103:
                    // Case 103 has no break, but the default it falls into only breaks, so the
                    // result matches the other cases.
                    Resources.miniGameSheet = new PackedImageBank("mg",2, 2);
                    Resources.miniGameSheet.closeStream();
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    public static void releaseMiniGame() {
        if (Resources.miniGameSheet != null) {
            Resources.miniGameSheet.clearCache();
            Resources.miniGameSheet = null;
        }
    }

    /**
     * Same load pattern for the "arc" pack. Pair it with releaseArc to free the cache.
     */
    public static void loadArc() {
        try {
            arcSheet = new PackedImageBank("arc",5, 1);
            arcSheet.closeStream();
        } catch (Exception ignored) {
        }
    }

    public static void releaseArc() {
        if (arcSheet != null) {
            arcSheet.clearCache();
            arcSheet = null;
        }
    }

    /**
     * Same load pattern for the "friend" pack.
     */
    public static void loadFriend() {
        try {
            friendSheet = new PackedImageBank("friend",8, 1);
            friendSheet.closeStream();
        } catch (Exception ignored) {
        }
    }

    public static void releaseFriend() {
        if (friendSheet != null) {
            friendSheet.clearCache();
            friendSheet = null;
        }
    }

    /**
     * The only sheet loader here that reports a failure. It prints the exception message and
     * leaves juSheet unchanged if the constructor threw.
     */
    public static void loadJu() {
        try {
            juSheet = new PackedImageBank("ju",8, 1);
            juSheet.closeStream();
        } catch (Exception exception) {
            String msg = "Load Cha Hua bin error :" + exception.getMessage();
            System.out.println(msg);
        }
    }

    public static void releaseJu() {
        if (juSheet != null) {
            juSheet.clearCache();
            juSheet = null;
        }
    }

    /**
     * Copies images 0 to 4 out of the "choose" pack, then frees the sheet. If getImage throws
     * partway, the images fetched before the failure are set and the rest keep their old values.
     */
    public static void loadChooseMenu() {
        try {
            tempSheet = new PackedImageBank("choose",5, 0);
            tempSheet.closeStream();
            chooseImage0 = tempSheet.getImage(0);
            chooseImage1 = tempSheet.getImage(1);
            chooseImage2 = tempSheet.getImage(2);
            chooseImage3 = tempSheet.getImage(3);
            chooseImage4 = tempSheet.getImage(4);
        } catch (Exception ignored) {
        }

        // Cleanup sits outside the try, so the temporary sheet is cleared even when a getImage
        // call threw after the sheet was built.
        if (tempSheet != null) {
            tempSheet.clearCache();
            tempSheet = null;
        }
    }

    /**
     * Only drops the references. The sheet they came from was already cleared by loadChooseMenu.
     */
    public static void releaseChooseMenu() {
        chooseImage0 = null;
        chooseImage2 = null;
        chooseImage1 = null;
        chooseImage3 = null;
        chooseImage4 = null;
    }

    /**
     * Opens the "bk" pack and copies the images that the given stage index needs. Example: 5 sets
     * all eight stage fields from images 6 to 13, 101 sets only stageMain from image 14, and an
     * unlisted index such as 8 sets nothing before the sheet is freed.
     */
    public static void loadBackground(int stageIndex) {
        try {
            tempSheet = new PackedImageBank("bk",15, 0);
            tempSheet.closeStream();
        } catch (Exception ignored) {
        }
        switch (stageIndex) {
            case 0:
            case 1:
            case 5:
            case 11:
                stageMain = tempSheet.getImage(8);
                stageTop = tempSheet.getImage(10);
                stageBottom = tempSheet.getImage(11);
                stageAlt = tempSheet.getImage(12);
                stageLeft = tempSheet.getImage(6);
                stageRight = tempSheet.getImage(7);
                stageExtra = tempSheet.getImage(9);
                stageDeco = tempSheet.getImage(13);
                break;
            case 2:
            case 3:
            case 12:
            case 101:
                stageMain = tempSheet.getImage(14);
                break;
            // Indices 4 and 13 set only stageTop and stageBottom, from images 3 and 4. stageMain
            // and the others keep their previous values.
            case 4:
            case 13:
                stageTop = tempSheet.getImage(3);
                stageBottom = tempSheet.getImage(4);
                // image 5 is fetched but not kept
                tempSheet.getImage(5);
                break;
            case 6:
            case 14:
                stageMain = tempSheet.getImage(1);
                // The side images for these stages come from getPalettedImage with palette
                // argument 4, while the other images are fetched plainly.
                stageLeft = tempSheet.getPalettedImage(6, (byte) 4);
                stageRight = tempSheet.getPalettedImage(7, (byte) 4);
                stageAlt = tempSheet.getImage(2);
                break;
            case 7:
                stageMain = tempSheet.getImage(0);
                break;
            // Mixes sources: the main, alt and side images match the group for indices 0, 1, 5 and
            // 11, but top and bottom come from images 3 and 4, as for index 4.
            case 102:
                stageMain = tempSheet.getImage(8);
                stageTop = tempSheet.getImage(3);
                stageBottom = tempSheet.getImage(4);
                stageAlt = tempSheet.getImage(12);
                stageLeft = tempSheet.getImage(6);
                stageRight = tempSheet.getImage(7);
                // image 5 is fetched but not kept
                tempSheet.getImage(5);
                break;
        }

        // Runs after the switch for every index, listed or not, so the sheet never stays cached
        // past this call.
        if (tempSheet != null) {
            tempSheet.clearCache();
            tempSheet = null;
        }
    }

    /**
     * Nulls all eight stage images regardless of which ones the last loadBackground set.
     */
    public static void releaseBackground() {
        stageMain = null;
        stageTop = null;
        stageBottom = null;
        stageAlt = null;
        stageLeft = null;
        stageRight = null;
        stageExtra = null;
        stageDeco = null;
    }

    /**
     * Opens the "cov" pack and copies images 0 to 18 into the cover fields with the matching
     * number, then frees the sheet. The assignments are outside the try, so they run even if
     * loading failed.
     */
    public static void loadCover() {
        try {
            tempSheet = new PackedImageBank("cov",19, 0);
            tempSheet.closeStream();
        } catch (Exception ignored) {
        }
        coverImage3 = tempSheet.getImage(3);
        coverImage17 = tempSheet.getImage(17);
        coverImage13 = tempSheet.getImage(13);
        coverImage14 = tempSheet.getImage(14);
        coverImage16 = tempSheet.getImage(16);
        coverImage12 = tempSheet.getImage(12);
        coverImage4 = tempSheet.getImage(4);
        coverImage0 = tempSheet.getImage(0);
        coverImage2 = tempSheet.getImage(2);
        coverImage10 = tempSheet.getImage(10);
        coverImage5 = tempSheet.getImage(5);
        coverImage6 = tempSheet.getImage(6);
        coverImage11 = tempSheet.getImage(11);
        coverImage15 = tempSheet.getImage(15);
        coverImage18 = tempSheet.getImage(18);
        coverImage1 = tempSheet.getImage(1);
        coverImage9 = tempSheet.getImage(9);
        coverImage7 = tempSheet.getImage(7);
        coverImage8 = tempSheet.getImage(8);
        System.out.println("Load cover image!!!!!!!");
        if (tempSheet != null) {
            tempSheet.clearCache();
            tempSheet = null;
        }
    }

    /**
     * Nulls every cover field, coverImageUnused included, whether or not loadCover set it.
     */
    public static void releaseCover() {
        System.out.println("dis cover!!!!");
        coverImage3 = null;
        coverImage17 = null;
        coverImage16 = null;
        coverImage13 = null;
        coverImage14 = null;
        coverImage12 = null;
        coverImageUnused = null;
        coverImage4 = null;
        coverImage0 = null;
        coverImage2 = null;
        coverImage10 = null;
        coverImage5 = null;
        coverImage6 = null;
        coverImage11 = null;
        coverImage15 = null;
        coverImage18 = null;
        coverImage1 = null;
        coverImage9 = null;
        coverImage7 = null;
        coverImage8 = null;
    }


}
