// Element of GameScreen.actors. Only allocated as an array
// (new Building[10]); no code reads or writes any member of it.
class Building {
}
