/*
 * Keeps a game's best scores, player names, completion flags and three-place tables in one MIDP
 * RecordStore, where every value is a decimal or text string that is parsed on read. The record
 * IDs are fixed by the order in which openOrCreateStore adds records to a new, empty store,
 * starting at 1: IDs 1–100 hold four records for each of five game types and five levels, 101
 * holds the games count, 102–106 hold the player names, and 107–151 hold three entries per game
 * for five games. Every accessor computes an ID from that layout. Errors are caught, and the
 * caller gets -1, 0, " ", empty or null entries, or a null table instead of an exception.
 */
package app.menu;

import javax.microedition.rms.RecordStore;

import z.playw.junglympics.Mid;

public final class HighScoreStore {
    private RecordStore recordStore;
    /**
     * The same name is used to open the store and to delete it in resetRecords.
     */
    private static String storeName = "JOR";

    /**
     * If opening fails, recordStore stays null, so later calls throw inside their own try blocks
     * and return their failure values.
     */
    public HighScoreStore()  {
        recordStore = null;
        try {
            openOrCreateStore();
        }
        catch (Exception exception) {
            System.out.println("GameRS Exception: " + exception.getMessage());
        }
    }

    private void openOrCreateStore()
    {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);

            // Only a store with no records is filled, so an existing store keeps its contents and
            // IDs even if this layout changes.
            if(recordStore.getNumRecords() <= 0){
                // 5 game types × 5 levels × 4 records gives IDs 1–100; the block for gameType g
                // and level l starts after base g*20+l*4. For example, gameType 2, level 1 has
                // base 44, giving name 45, threshold 46, best score 47 and flag 48.
                for(int g = 0; g < 5; g++){
                    for(int i = 0; i < 5; i++){
                        for(int j = 0; j < 4; j++){
                            recordStore.addRecord("0".getBytes(),0,"0".length());
                        }
                    }
                    // Mid.canvas.refresh is called once per game type while the records are
                    // created.
                    Mid.canvas.refresh();
                }

                //gamesCount
                recordStore.addRecord("0".getBytes(),0,"0".length());

                //players names
                for(int i = 0; i < 5; i++){
                    // These are IDs 102-106, one per player, matching 101+1+playerIndex.
                    recordStore.addRecord("0".getBytes(),0,"0".length());
                }

                //entries for tournaments
                for(int i = 0; i < 5; i++) {
                    // Each of the 5 games gets 3 places of player id, name and score, which gives
                    // IDs 107–151. Game 0 uses 107–115.
                    for(int j = 0; j < 3; j++) {
                        recordStore.addRecord("0".getBytes(), 0, "0".length());
                        recordStore.addRecord("0".getBytes(), 0, "0".length());
                        recordStore.addRecord("0".getBytes(), 0, "0".length());
                    }
                    Mid.canvas.refresh();
                }
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Compares the score with the best score at base+3. In trial mode only a strictly lower score
     * wins, and otherwise only a strictly higher one. A win writes the score there and the name at
     * base+1 and returns 1. Ties and failures return -1.
     */
    public final int storeScoreIfHigher(int gameType, int level, String name, int score, boolean trial)
    {
        try{
            int recordId = (gameType*20)+ (level*4);

            recordId += 3;
            // The stored value must parse as an int; anything else throws and the method returns
            // -1.
            int prev = Integer.parseInt(new String(recordStore.getRecord(recordId)));
            if (trial){
                if (score < prev){
                    recordStore.setRecord(recordId,(""+score).getBytes(),0,(""+score).length());
                    recordId -= 2;
                    recordStore.setRecord(recordId,name.getBytes(),0,name.getBytes().length);
                    return 1;
                }
                else{
                    return -1;
                }
            }
            else {
                int status = -1;
                if(prev < score){
                    recordStore.setRecord(recordId,(""+score).getBytes(),0,(""+score).length());
                    recordId -= 2;
                    recordStore.setRecord(recordId,name.getBytes(),0,name.getBytes().length);
                    status = 1;
                }
                return status;
            }
        }
        catch(Exception ex){
            System.out.println("CompareAndStore: "+ex.getMessage());
        }
        return -1;
    }

    public final void setGameCount(int count){
        try {
            recordStore.setRecord(101, (""+count).getBytes(), 0, (""+count).length());
        } catch (Exception e) {
        }
    }
    public final int getGameCount(){
        int count = 0;
        try {
            // Returns 0 when the record cannot be read or is not a number.
            count =  Integer.parseInt(new String(recordStore.getRecord(101)));
        } catch (Exception e) {
        }
        return count;
    }

    public final void setPlayerName(String name, int playerIndex){
        try {
            // playerIndex 0-4 maps to IDs 102-106.
            recordStore.setRecord(101+1+playerIndex, name.getBytes(), 0, name.getBytes().length);
        } catch (Exception e) {
            System.out.println("ex2===="+ e);
        }
    }
    public final String getPlayerName(int playerIndex){
        String name = "";
        try {
            // A freshly created store holds "0" in each name record, and that string is what gets
            // returned.
            name =  new String(recordStore.getRecord(101+1+playerIndex));
        } catch (Exception e) {
            System.out.println("ex1===="+ e);
        }

        // fall back to the default name when the record could not be read
        if(name== ""){
            switch(playerIndex){
                case 0:name=MainCanvas.langText[14];break;
                case 1:name=MainCanvas.langText[15];break;
                case 2:name=MainCanvas.langText[16];break;
                case 3:name=MainCanvas.langText[17];break;
                case 4:name=MainCanvas.langText[18];break;
            }
        }
        return name;
    }

    /**
     * Gives the same language-table names as getPlayerName's fallback without reading the store,
     * and "" for an index outside 0–4.
     */
    public static String getDefaultName(int playerIndex) {
        switch(playerIndex){
            case 0:return MainCanvas.langText[14];
            case 1:return MainCanvas.langText[15];
            case 2:return MainCanvas.langText[16];
            case 3:return MainCanvas.langText[17];
            case 4:return MainCanvas.langText[18];
        }
        return "";
    }

    /**
     * Deleting the store and opening it again leaves an empty store, so openOrCreateStore rebuilds
     * every record with "0" defaults. inputLocked is held true during the rebuild.
     */
    public final void resetRecords(){
        try {
            MainCanvas.inputLocked=true;
            Mid.canvas.refresh();
            // The store is closed first because RecordStore.deleteRecordStore refuses to delete a
            // store that is still open.
            recordStore.closeRecordStore();
            Mid.canvas.refresh();
            RecordStore.deleteRecordStore(storeName);
            Mid.canvas.refresh();
            recordStore = null;
            openOrCreateStore();
            Mid.canvas.refresh();
            MainCanvas.inputLocked=false;
        } catch (Exception e) {
        }
    }

    /**
     * Inserts a result into a game's three-place table, which is kept ordered from best to worst.
     * It scans positions 0–2 and writes the new entry at the first position it beats. The
     * displaced entry is then carried on to be placed further down.
     */
    public final void insertRecordEntry(int gameNo, int playerId, String playerName, String playerScore, boolean isTime){
        int recordId = 101+1;
        // The base is 106+gameNo*9. For gameNo 2 that is 124, so the score IDs are 127, 130 and
        // 133, and each player id and name sit two and one records before its score.
        recordId = recordId+(gameNo*9)+4;
        System.out.println("#########recordId:: "+recordId);
        try{
            for(int pos = 0; pos < 3; pos++){
                int scoreId = recordId + ((pos+1)*3);
                String curScore = new String(recordStore.getRecord(scoreId));

                // For times, 0 marks an empty slot. A zero time placed against an empty slot ends
                // the insert, and a nonzero time replaces an empty slot or any strictly larger
                // time.
                if(isTime){
                    if(Long.parseLong(playerScore) == 0 && Long.parseLong(curScore) == 0){
                        return;
                    }
                    if((Long.parseLong(playerScore) >= Long.parseLong(curScore)) && (Long.parseLong(curScore) != 0)){
                        continue;
                    }
                }
                else if((DeviceInfo.getEvent()!=3) && (DeviceInfo.getEvent()!=4))
                {
                    // Here a score must be strictly greater to take the position, so a tie leaves
                    // the existing entry above the new one.
                    if(!(Double.parseDouble(playerScore) > Double.parseDouble(curScore))){
                        continue;
                    }
                }
                else if(Integer.parseInt(playerScore) <= Integer.parseInt(curScore))
                {
                    continue;
                }

                // shift the replaced entry down to the next position
                String curName = new String(recordStore.getRecord(scoreId-1));
                String curPlayerId = new String(recordStore.getRecord(scoreId-2));
                String newPlayerId = (new StringBuffer()).append("").append(playerId).toString();
                String newName = (new StringBuffer()).append("").append(playerName).toString();
                recordStore.setRecord(scoreId - 2, newPlayerId.getBytes(), 0, newPlayerId.length());
                recordStore.setRecord(scoreId - 1, newName.getBytes(), 0, newName.getBytes().length);
                recordStore.setRecord(scoreId, playerScore.getBytes(), 0, playerScore.length());
                // From here the displaced entry becomes the value to insert, so each later entry
                // moves down one place. An entry displaced from the third position is dropped when
                // the loop ends.
                playerScore = curScore;
                playerName = curName;
                playerId = Integer.parseInt(curPlayerId);
            }

        }
        catch(Exception er) {
            System.out.println("Exception set total record : "+er.getMessage());
        }
    }

    /**
     * Uses the same base as insertRecordEntry. Row 0 holds player ids, row 1 scores and row 2
     * names, and column i is place i.
     */
    public final String[][] getRecordTable(int gameType){
        String recordArr[][] = new String[3][3];
        try{
            int recordId = (101+1) + (gameType*9) + 3+1;
            for(int i = 0; i < 3; i++){
                int id = recordId + ((i+1)*3);
                System.out.println("rId: "+id);
                // A player id of "-1" ends the table and leaves the later columns null. The
                // default store holds "0", so all three places are read.
                if(new String(recordStore.getRecord(id-2)).equals("-1"))
                    break;
                recordArr[1][i] = new String(recordStore.getRecord(id));
                recordArr[2][i] = new String(recordStore.getRecord(id-1));
                recordArr[0][i] = new String(recordStore.getRecord(id-2));
            }
        }
        catch(Exception er){
            // The whole table becomes null on failure, so callers must check for null before
            // indexing.
            recordArr = null;
            System.out.println("Exceptione in getDataForRecords: "+er.getMessage());
        }
            return recordArr;
    }

    /**
     * Compares the score with the threshold at base+2 that setTrialData writes, not with the best
     * score. A win only sets the flag at base+4 and stores no score. For example, with isTime and
     * a threshold of "60000", a score of "59000" returns 1.
     */
    public final int compareAndStore(int gameType, int level, String sScore, boolean isTime)
    {
        try{
            int recordId = (gameType*20)+ (level*4);
            recordId += 2;
            byte temp[] = recordStore.getRecord(recordId);
            if (isTime)
            {
                // Times compare as numbers of milliseconds, where the shorter wins.
                if (Long.parseLong(sScore) < Long.parseLong(new String(temp)))
                {
                    setFlag(gameType, level);
                    return 1;
                }
                else{
                    return -1;
                }
            }
            else
            {
                // Game types 3 and 4 compare as whole numbers, and a higher score wins.
                if ((gameType == 3) || (gameType == 4)){
                    if(Integer.parseInt(sScore) > Integer.parseInt(new String(temp))){
                         setFlag(gameType, level);
                        return 1;
                    }
                    else{
                        return -1;
                    }
                }

                // Other types compare as decimals, as insertRecordEntry does.
                if(Double.parseDouble(sScore) > Double.parseDouble(new String(temp)))
                {
                    setFlag(gameType, level);
                    return 1;
                }
                else{
                    return -1;
                }
            }
        }
        catch(Exception ex){
            System.out.println("CompareAndStore: "+ex.getMessage());
        }
        return -1;
    }

    /**
     * Writes "1" at base+4. In this class only resetRecords clears a flag, by rebuilding the store
     * with "0".
     */
    public final void setFlag(int gameType, int level){
        try{
            int recordId = (gameType*20)+ (level*4);
            recordId += 4;

            recordStore.setRecord(recordId, (new StringBuffer()).append("").append(1).toString().getBytes(), 0, (new StringBuffer()).append("").append(1).toString().length());
        }
        catch(Exception ex){
            System.out.println("CompareAndStore: "+ex.getMessage());
        }
    }

     /**
      * Returns 1 once setFlag has run for that game type and level, and 0 for a new store or when
      * reading fails.
      */
     public final int getFlag(int gameType, int level){
        try{
            int recordId = (gameType*20)+ (level*4);
            recordId += 4;
            byte temp[] = recordStore.getRecord(recordId);
            return Integer.parseInt(new String(temp));
        }
        catch(Exception ex){
            System.out.println("CompareAndStore: "+ex.getMessage());
        }
        return 0;
    }

    /**
     * entry[0] is the best score (base+3) and entry[1] its name (base+1). Both stay null if
     * reading fails.
     */
    public final String[] getScoreEntry(int gameType, int level){
        String[] entry = new String[2];
        try{
            int recordId = (gameType*20)+ (level*4);

            entry[0] =new String(recordStore.getRecord(recordId+3));
            entry[1] = new String(recordStore.getRecord(recordId+1));
        }
        catch(Exception ex){}
        return entry;
    }
    /**
     * Writes the same name and score into all five levels of the game type.
     */
    public final void fillEntries(int gameType, String user, int score){
        try{
            for(int i = 0; i < 5; i++){
                int recordId = (gameType*20)+ (i*4);
                recordStore.setRecord(recordId+1,user.getBytes(),0,user.getBytes().length);
                recordStore.setRecord(recordId+3,(""+score).getBytes(),0,(""+score).length());
            }
        }
        catch(Exception ex){
            System.out.println("Final Score Exception ex: "+ex.getMessage());
        }

    }

    /**
     * Reads only level 0's best score, and returns " " if that fails.
     */
    public final String getScore(int gameType){
        try{
            int recordId = (gameType*20)+ (0*4);
            recordId += 3;
            return new String(recordStore.getRecord(recordId));
        }
        catch(Exception ex){}
        return " ";
    }

    /**
     * Sets the same threshold at base+2 for all five levels, which compareAndStore later compares
     * against.
     */
    public final void setTrialData(int gameType, int data){
        try{
            for(int i = 0; i < 5; i++){
                int recordId = (gameType*20)+ (i*4);
                recordId += 2;
                recordStore.setRecord(recordId, (""+data).getBytes(), 0, (""+data).length());
            }
        }
        catch(Exception ex){
            System.out.println("set Trial Data "+ex.getMessage());
        }
    }
}
