/*
 * Drives the game as a static state machine: 0 uninitialised, 1 splash, 2 title images, 3 loading,
 * 4 menu, 6 exiting. GameCanvas calls update each frame to read keys, handle pause and frame
 * timing and advance the current state; render draws that state only when needsRedraw or resize is
 * set. pauseState 0 runs normally, 1 shows a suspend screen until a key is pressed, and 2 halts
 * silently until clearPauseMode. It also keeps 20 settings ints in the record store "sabodat",
 * selects language text and custom string tables, and gates sound and music through pendingSound.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameController
{
  static GameController instance = new GameController();
  /**
   * Set in init from GameRuntime.getGameInstance; null until then.
   */
  static GameCanvas canvas;

  static Menu menu;

  static GameScreen gameScreen;

  static World world;
  static int screenHeight;
  static int screenWidth;
  static int centerX;
  static int centerY;
  static boolean needsRedraw = true;

  /**
   * keysDown through keyTyped are overwritten by GameCanvas.handleKeys at the start of every
   * update.
   */
  static int keysDown;
  static int keysPressed;
  static int keysPrevious;
  static int digitDirection;
  static int keyOnce;
  static int keyTyped;
   static String vendor;
   static String name;
   static String version;
   static String demo;

  static boolean dem=true;

  static String labelText;
   static boolean menuitem=false,exitEnabled=false;
   static String url;
   static boolean hasUrl=false;

  /**
   * 0 uninitialised, 1 splash, 2 title, 3 loading, 4 menu, 6 set by exitGame; neither update nor
   * render has a case for 6.
   */
  static int state=0;
  static boolean transitioning = false;
  /**
   * Milliseconds between the last two running updates, with paused time excluded.
   */
  static int timer;
  static long frameStart=1;
  static long pauseStart,pausetime;
  static int pauseState=0;

  static short titleIndex;
  static long stateStart;
  /**
   * Persisted as one record of 20 ints, 80 bytes.
   */
  static int[] saveData = new int[20];

  static int progress=0;
  static int loadingIndex;

  // digits typed in game, four bits each
  static int code=0;
  /**
   * Bit i is set when code equals gameScreen.typedCodes[i].
   */
  static int  foundCodesBitField = 0;

  // soft keys and bar timer saved while paused
  static int savedSoftLeft,savedSoftRight,savedTimer;

  static int[] languageIds;
  static int unlockedCount=0;

  static boolean resize=false;
  static int exitType=0;


  /**
   * -1 while no music is started; playSound and startMusic do nothing while it holds another
   * value.
   */
  static int pendingSound = -1;


  /**
   * Indexed by sprite id; loadSprite fills a slot and unloadSprite empties it.
   */
  static  AnimSprite[] spriteFrames= new AnimSprite[42];

  static BitmapFont[] screenLayouts= new BitmapFont[4];

  public static final String[] SOUND_FILES = {
      "attack.wav",
      "click.wav",
      "crumple.wav",
      "exp.wav",
      "open.wav",
      "pistol.wav",
      "stealth.wav",
      "theme.mid"
  };

  /**
   * Selects the column of customStrings and the entry in localeCodes.
   */
  private static int langID=0;

  private static String[][] customStrings = null;
  private static int numCustomStrings = 0;

  GameController() {
  }

  void init() {
    if(state!=0) return;
    canvas = GameRuntime.getGameInstance();
    screenWidth = GameCanvas.width;
    screenHeight = GameCanvas.height;
    centerX = GameCanvas.centerX;
    centerY = GameCanvas.centerY;
    pausetime = 0;

    vendor=GameRuntime.getAppProperty2("MIDlet-Vendor");
    name=GameRuntime.getAppProperty2("MIDlet-Name");
    version="v"+ GameRuntime.getAppProperty2("MIDlet-Version");
    try
   {
     // Any exception while reading HO-BuySetup leaves menuitem and exitEnabled unchanged.
     String s=GameRuntime.getAppProperty2("HO-BuySetup").toLowerCase();
     if(s.indexOf("menu")!=-1) menuitem=true;
     else menuitem=false;
     if(s.indexOf("exit")!=-1) exitEnabled =true;
     else exitEnabled=false;
   }catch(Exception ee)
    {

    }
    try
   {
     demo=GameRuntime.getAppProperty2("HO-Demo");
     // one particular HO-Demo value clears the demo flag
     if(demo.trim().hashCode()==-2112829397) dem=false;
   }catch(Exception ee)
    {
    }
    // Order matters: loadImages calls gameScreen.initFonts and loadSaveData calls
    // gameScreen.pause, so both must run after gameScreen is created.
    loadUnlocked();
    menu=new Menu(this);
    gameScreen=new GameScreen(this);
    world=new World(this);


      loadImages();
      loadDefaults();
      loadSaveData();
      gameScreen.initPanelAndTables();
      initSounds();


    initHook();
    // Found codes are reset on every init and are not part of saveData.
    foundCodesBitField = 0;

    gameScreen.markSlots();
    transitioning = false;

    // The next update starts the splash.
    state=1;
    needsRedraw=true;
    pauseState=0;
  }

    protected void onDisplayChanged(boolean isVisible)
   {
    // canvas is null until init has run.
    if(canvas!=null)
        canvas.onIdle();
   }



    void exitGame() {
       // State 6 has no case in update or render, so nothing more is updated or drawn.
       state=6;
       exitType=3;
       onDisplayChanged(false);
       if(hasUrl) openUrl(url);

      GameRuntime.requestExit();
     
    }



    /**
     * Returns false when openPlatformUrl throws.
     */
    static boolean openUrl(String url2)
    {
      boolean done=false;
      try
      {
        done = GameRuntime.openPlatformUrl(url2);
      }
      catch (Exception e) {
      }
      return done;
    }

  static void clearPauseMode()
  {
    // Only state 2 is cleared here; state 1 waits for a key press in update.
    if (pauseState== 2)
        pauseState=0;
  }



  static void markFrameTime()
  {
    frameStart=System.currentTimeMillis();
  }



    static void update()
    {
      int i;

      // Keys are read first, so keysPressed is current when pause state 1 checks for a resume key.
      canvas.handleKeys();
      updateHook();
      
      // State 2 stops everything, including the timer update.
      if (pauseState== 2) return;
      if (pauseState>= 1) {
        if(keysPressed!=0)
        {
          // Time spent paused is added to pausetime, so frameStart skips it and timer does not
          // jump on resume.
          pausetime += System.currentTimeMillis() - pauseStart;
          pauseState= 0;
            // Restores the soft keys saved by pauseGame.
            GameController.instance.canvas.setSoftKeys(savedSoftLeft,savedSoftRight,savedTimer);
          // Music restarts only in state 4 with menu.state at least 2 and no transition running.
          if (!transitioning && state==4 && menu.state >= 2)
          {
            if (GameRuntime.musicEnabled && state!=6) startMusic(0);
          }
          gameScreen.resume();
          GameCanvas.redraw=true;
          needsRedraw=true;
         
        }
       // The resuming frame still returns, so normal updates start on the next frame.
       return;
      }

      long last = frameStart;
      // Example: with frameStart 10000, now 10250 and pausetime 0, timer becomes 250.
      frameStart = System.currentTimeMillis() - pausetime;
      timer= (int) (frameStart - last);
      // GameCanvas2's paused flag holds only the splash and title, and only after timer has been
      // updated.
      if ( GameCanvas2.instance.paused  && (state ==1 || state ==2)) {
            return;
      }


      switch (state) {
        case 0:
          break;
        case 1:
          updateSplash();
          break;
        case 2:
          updateTitle();
          break;
        case 3:
          updateLoading();
          break;
        case 4:          
          if (menu.state != 0) {
            if (keyOnce != -1) {
                // + binds tighter than &, so this is ((code<<4)+keyOnce)&0xFFFFFF, which keeps the
                // last six digits; code 0x12 followed by digit 5 gives 0x125.
                code = (code << 4) + keyOnce & 0xFFFFFF;
                for (i = 0; i < gameScreen.typedCodes.length; i++) {
                  if (code == gameScreen.typedCodes[i]) {
                    // Bit i marks typedCodes[i] as found. The int shift uses only the low five bits
                    // of i.
                    foundCodesBitField = foundCodesBitField | 1 << i;
                    // The slots are refreshed after each match.
                    gameScreen.markSlots();
                  }
                }
            }
          }
          // menu.update runs every frame in state 4, even when menu.state is 0.
          menu.update();
          break;
        case 5:
         break;
      }
    }

    static void render(Graphics g)
    {
      // Every component draws through the Graphics of the current frame.
      gameScreen.g=g;
      world.graphics=g;
      menu.graphics=g;
      // While paused, only the suspend screen is drawn in pause state 1; nothing is drawn in state 2.
      if (pauseState>=1) {
        if (pauseState==1)  gameScreen.drawSuspendScreen();
        return;
      }
      // A frame is drawn only when needsRedraw or resize is set, and needsRedraw is consumed here.
      if(!needsRedraw && !resize) return;
      // Consumed before drawing, so a redraw requested during drawing is kept for the next frame.
      needsRedraw=false;

      switch (state) {
        case 1:
          drawSplash(g);
          break;
        case 2:
          drawTitle(g);
          break;
        case 3:
          // progress runs from 0 to 256.
          gameScreen.drawProgressBar(progress);
          break;
        case 4:
          menu.draw();

          break;
      }
    }


  static void fillScreen(Graphics g, int color) {
    g.setColor(color);
    g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
    g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
  }

    static void updateSplash() {
    // The first splash update loads sprite 0 and starts the clock; stateStart is 0 before this, so
    // without it the 2 s check would pass at once.
    if(spriteFrames[0] == null){
      loadSprite(0);
      needsRedraw=true;
      stateStart = System.currentTimeMillis();
    }
     if (System.currentTimeMillis() - stateStart > 2000)
      {
        unloadSprite(0);
        // When resource type 6 is -2, the title is skipped and loading starts straight away.
        if (GameRuntime.getResourceType(6) == -2)
        {
          resetIntro();

          state = 3;
          needsRedraw=true;
        } else
        {
          state = 2;
          needsRedraw=true;
          loadSprite(1);
          stateStart = System.currentTimeMillis();
          titleIndex = 0;
        }

      }

  }



  static void drawSplash(Graphics g)
  {
    // Draws nothing until updateSplash has loaded sprite 0.
    if(spriteFrames[0] == null) return;
    fillScreen(g,0xffffff);
    AnimSprite.paintSprite(g, spriteFrames[0], centerX,  centerY, 1536);
  }

    static void updateTitle() {
    if (System.currentTimeMillis() - stateStart > 2000) {
      // Each title image shows for 2 s; titleIndex 0 and 1 use sprites 1 and 2, and loading starts
      // after the second, or earlier when resource 6+titleIndex is -2.
      unloadSprite(1+titleIndex);
      titleIndex++;
      needsRedraw=true;
      if(GameRuntime.getResourceType(6+titleIndex)==-2 || titleIndex>=2){
        resetIntro();

        state = 3;
      }else{
        loadSprite(1+titleIndex);
        stateStart = System.currentTimeMillis();
      }
    }

  }


  static void drawTitle(Graphics g) {
    fillScreen(g,0xffffff);
    // Loads the sprite on demand if its slot is empty.
    if(spriteFrames[1+titleIndex] == null) loadSprite(1 + titleIndex);
    AnimSprite.paintSprite(g, spriteFrames[1+titleIndex], centerX,  centerY, 1536);
  }


    static void resetIntro()
  {

      // Loads the background and rewinds progress and loadingIndex before loading starts.
      gameScreen.loadBackground();


      progress = 0;
      loadingIndex = 0;
  }

  static void updateLoading()
  {
    needsRedraw=true;
    progress= loadStep();
    if (progress== 256) {
      // closeStream runs once, when progress reaches 256.
      GameRuntime.closeStream();

      // Preselects the row of the saved language.
      Menu.enterState(0, -Menu.languageRow()-1);

      state = 4;

    }

  }

  static int loadStep()
  {
   // One sprite is loaded per update, so loading is spread over frames and the bar advances each
   // frame.
   loadSprite(gameScreen.loadList[loadingIndex]);
   loadingIndex++;
   // Progress is on a 0..256 scale and reaches 256 only after the last loadList entry. With 8 entries,
   // step 4 gives 4*256/8 = 128.
   return loadingIndex*256/gameScreen.loadList.length;
  }

    static void loadImages(){
      AnimSprite.load("/img.dat");
      gameScreen.initFonts();
    }

    static void loadSprite(int id){
      // spriteTable holds four entries per sprite. Entry 0 is the resource and entry 3 the creation flags;
      // the sprite slot is still the original id (id>>2).
      id<<=2;

      // flag starts at 0, so 64 is the value always OR'd into the creation flags.
      short flag=0;
      // When the resource type is -2, nothing is created and the slot keeps its value.
      if(GameRuntime.getResourceType(gameScreen.spriteTable[id])==-2)  return;
      if(flag!=0)flag|=32;
      else flag|=64;

      // Example: id 1 becomes 4, reads spriteTable[4] and spriteTable[7], and stores the sprite in
      // spriteFrames[1].
      spriteFrames[id>>2]= AnimSprite.createSprite(gameScreen.spriteTable[id],gameScreen.spriteTable[id+3]|flag);
      spriteFrames[id>>2].createImages();
    }

    static void unloadSprite(int id){
     // Only drops the reference.
     spriteFrames[id]=null;
    }


  static void drawText(Graphics g, int index, int x, int y, int anchor) {
    // menu.state 30 draws with layout 0; other states use layout 1 and, on screens shorter than
    // 310 px, move the text down 6 px.
    if (menu.state==30 ) {
      drawLocalized(screenLayouts[0], g, index, x, y, anchor);
    }
    else {
      if(screenHeight < 310) y+=6;
      drawLocalized(screenLayouts[1], g, index, x, y, anchor);
    }
  }
  
  /**
   * initHook and updateHook are empty; init and update call them at fixed points.
   */
  static void initHook(){
  
  }
  
  static void drawRegion(int id, int x, int y, int w, int h) {
  }
  
  static void updateHook(){ 

  }

  static void valueHook(int value){ 

  }
  static void loadDefaults(){

    // saveData[0] is the sound flag (1 on) and saveData[1] the language index.
    saveData[0]=1;
    setSoundOn(true);
    saveData[1]=0;
    saveData[2]=1;
    // Defaults also clear the slots through GameScreen.clearSlots.
    GameScreen.clearSlots();
  }

	static void loadSaveData(){
    RecordStore store=null;

    ByteArrayInputStream inputStream=null;
    DataInputStream dataInputStream=null;
    try{
      // Opens without creating; if the store is missing, defaults are applied and localeIndex and
      // gameScreen.pause are skipped.
      store=RecordStore.openRecordStore("sabodat",false);
    }catch(Exception e){
      loadDefaults();
      return;
    }
    try{
    int records=store.getNumRecords();
    // An empty store leaves the defaults and skips applying the language and sound settings.
    if(records==0){
      store.closeRecordStore();
      return;
    }
      byte[] data=store.getRecord(1);
      store.closeRecordStore();
      inputStream=new ByteArrayInputStream(data);
      dataInputStream=new DataInputStream(inputStream);
      for(int x=0;x<20;x++){
        saveData[x]=dataInputStream.readInt();
      }
    }catch(Exception e){}
    // The language index in saveData[1] is applied as a byte.
    GameRuntime.localeIndex = (byte) saveData[1];
        if(saveData[0]==0) setSoundOn(false);
    else setSoundOn(true);
    
    gameScreen.pause();
	}

 static void saveData(){
   RecordStore store=null;

   ByteArrayOutputStream outputStream=null;
   DataOutputStream dataOutputStream=null;
   // gameScreen.stop runs before anything is written, even if the store cannot be opened.
   gameScreen.stop();
   try{
    // Creates the store if it does not exist.
    store=RecordStore.openRecordStore("sabodat",true);
   }catch(Exception e){
     return;
   }
   outputStream=new ByteArrayOutputStream();
   dataOutputStream=new DataOutputStream(outputStream);
   try{

     // All 20 saveData ints are written. Record 1 is overwritten if present, otherwise added.
     for(int x=0;x<20;x++){
       dataOutputStream.writeInt(saveData[x]);
     }
   }catch(IOException e){
     return;
   }
   // 20 ints give an 80 byte record.
   byte[] rec=outputStream.toByteArray();
   try{
     int records=store.getNumRecords();
     if(records>0)
       store.setRecord(1,rec,0,rec.length);
     else
       store.addRecord(rec,0,rec.length);
     store.closeRecordStore();
     return;
   }catch(RecordStoreException e){
     // On failure the store is still closed, and any close error is ignored.
     try{ store.closeRecordStore(); }catch(RecordStoreException e2){}
     return;
   }
 }

  public static void initSounds() {
    // Stops every sound before the file list is loaded.
    GameRuntime.stopAllSounds();

    GameRuntime.loadSounds(SOUND_FILES);
  }

  static void playSound(int value)
  {
    if(pendingSound == -1 )
    {
      GameRuntime.playSound(value);
    }
  }
  static void startMusic(int index) {
      if(pendingSound == -1 ) {
         // Music numbers start at 7; index 0 gives 7, the position of theme.mid in SOUND_FILES.
         GameRuntime.playSoundLooped(7+index, true);
         // Until stopMusic or resetMusic sets -1 again, further playSound and startMusic calls do
         // nothing.
         pendingSound = index;
      }
  }

  static void setSoundOn(boolean b)
  {
    GameRuntime.setMusicEnabled(b);
   
  }
  static void resetMusic()
  {
    pendingSound=-1;
    GameRuntime.stopAllSounds();
  }

  static void pauseGame()
  {
   // Sound is stopped in every case, before the pause state is chosen.
   stopMusic();
   resetMusic();

     // Before the menu (state 2 or lower) the pause is silent, state 2, and only clearPauseMode
     // ends it.
     if(pauseState== 0)
      if(state <=2) 
      {
       pauseState=2;
       stateStart=System.currentTimeMillis();
     }

    // In states 4 and 5 with an active menu: saves the soft keys, hides the bar and clears input,
    // so only a fresh key press in update resumes.
    if(pauseState== 0 && state >=4 && state<=5)
      if(menu.state!=0 )
        {
          pauseState= 1;
          pauseStart = System.currentTimeMillis();
          savedSoftLeft=GameController.instance.canvas.softLeftCode;
          savedSoftRight=GameController.instance.canvas.softRightCode;
          savedTimer=GameController.instance.canvas.messageTimer;
          GameController.instance.canvas.setSoftKeys( -1, -1, 0);
          GameController.instance.canvas.keyState = 0;
          keysPressed=0;
          keysDown=0;
          GameScreen.pauseTimer=32;
      }
     GameCanvas.redraw=true;
     // A redraw is requested only for menu states 0, 1 and 2.
     if(menu.state==0 || menu.state==2 || menu.state==1)
     needsRedraw = true;
  }

  static void stopMusic() {
    if(pendingSound != -1){
      // Sounds are released only if music was started.
      GameRuntime.releaseSounds();
      pendingSound = -1;
    }
  }

  void loadUnlocked(){
    GameRuntime.detectLanguage();
    // Lists the indexes of packaged languages in order; only the first unlockedCount entries are used.
    languageIds=new int[GameRuntime.languageCount];
    unlockedCount=0;
    for(int x=0;x< GameRuntime.languageAvailable.length;x++){
         if(GameRuntime.languageAvailable[x]) {
           languageIds[unlockedCount++] =x;
         }
    }
  }

  void setLanguage(int langID){
        // The babble stream is opened before the text is read from it, and langID is set in
        // between.
        GameRuntime.initBabble("/language", null, langID);
        setLangId(langID);
        readTextData(GameRuntime.babbleStream);
        // Per-language properties are looked up by the locale code, such as HO-URL- followed by
        // that code.
        url=GameRuntime.getAppProperty2("HO-URL-"+GameRuntime.localeCodes[langID]);
        labelText=unescapeUnicode(GameRuntime.getAppProperty2("HO-Label-"+GameRuntime.localeCodes[langID]));
        if(labelText!=null && labelText.length()>16) labelText=labelText.substring(0,16);
        // Without a URL, menuitem and exitEnabled are both turned off.
        if(url==null)
        {
         menuitem=false;
         exitEnabled=false;
        }
  } 
	static void setLangId(int id)
	{
		langID=id;
	}
  public static String unescapeUnicode(String ss)
  {
    if(ss==null || ss.indexOf("\\u")<0) return ss;
    StringBuffer s=new StringBuffer(ss);
    int i = 0;
    char[] unicode=new char[4];
    do{
      if (s.charAt(i++) == '\\' && s.charAt(i)=='u'){
        s.getChars(i+1, i+5, unicode, 0);
        s.setCharAt(i-1, (char)Integer.parseInt(new String(unicode), 16));
        s.delete(i, i+5);
      }
    }
    while(i<s.length());
    ss= s.toString();
    if(ss!=null && ss.length()>16) ss=ss.substring(0,16);
    return ss;

  }

  static void readTextData(DataInputStream in){
    BitmapFont.setDataSource(in,numCustomStrings);
  }

  /**
   * Rows are text ids and columns are languages; langID is reset to column 0.
   */
  static void setLanguageTable(String[][] table){
    customStrings=table;
    numCustomStrings = customStrings.length;
    langID=0;

  }

  public static String currentLanguageName(){
    return GameRuntime.localeCodes[langID];
  }

  static byte[] loadText(BitmapFont b, int textID){

    // Ids below numCustomStrings come from customStrings; other ids come from the font's data.
    if(textID<numCustomStrings){
      return b.encodeText(customStrings[textID][langID]);
    }
    else if(langID==0 && textID==46){
      return replaceAll(replaceAll(new String(b.getStringBytes(textID)),"<1>","C key - Functions as the Right Soft Key."),"<2>"," or C key").getBytes();
      
    }
    return b.getStringBytes(textID);
  }

  static  int drawLocalized(BitmapFont b, Graphics g, int textID, int x,int y, int anchor){
    if(textID<numCustomStrings){
      return b.drawString(g,customStrings[textID][langID] ,x,y,anchor);
    }
    return b.drawStringById(g,textID,x,y,anchor);
  }

  static int drawLocalizedEx(BitmapFont b,Graphics g,int textID,int x,int y,int maxw, int anchor){
    if(textID<numCustomStrings){
      return b.drawString(g,customStrings[textID][langID],x,y,anchor);
    }
    // Custom strings are drawn without wrapping; other text is wrapped to maxw.
    return b.drawWrapped(g,b.processString(b.getStringBytes(textID)),x,y,maxw,anchor);
  }
  
  static String getLabel(int id)
  {
    // Labels are always read from layout 1.
    return screenLayouts[1].processString(screenLayouts[1].getStringBytes(id));
  }
  /**
   * Replaces matches left to right without overlap; replaceAll("a<1>b<1>","<1>","x") gives "axbx".
   */
  static  String replaceAll(String in,String search,String with){
    StringBuffer sb = new StringBuffer();

    int i = 0;
    // Search for search
    while((i = in.indexOf(search)) != -1) {
      // Append to the StringBuffer
      sb.append(in.substring(0, i)).append(with);
      // Continue with the remainder of the String
      in = in.substring(i + search.length());
    }
    sb.append(in);
    in = sb.toString();

   return in;
  }

}
