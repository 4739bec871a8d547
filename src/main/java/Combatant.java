class Combatant extends Actor {
   Combatant(int typeId, int x, int y, int sheetId, int teamId, int param) {
      super(typeId, x, y, sheetId, teamId, param);
   }
}
