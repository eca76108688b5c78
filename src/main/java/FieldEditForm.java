/*
 * Shows a form for editing one field entry of the loaded class file, or for adding a new one. Both
 * constructors build the same seven-option access choice group and name and descriptor text
 * fields. The edit constructor preloads these from its arguments, and the add constructor fills in
 * defaults. On OK, the chosen options become flag bits and the two strings are added as UTF-8
 * constants. The resulting indices either overwrite the selected field entry or are appended as a
 * new one, and the main screen is shown again.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class FieldEditForm extends Form implements CommandListener {
  
  private final Main main;
  private TextField nameField;
  private TextField typeField;
  private ChoiceGroup flagsGroup;
  private Command backCommand;
  private Command okCommand;
  /**
   * Chooses which OK branch runs: false updates the entry at the selected index, true appends a
   * new entry.
   */
  private boolean isNew;
  
  FieldEditForm(Main main, boolean[] flags, String name, String type) {
    super(main.lang.get("83"));
    this.main = main;
    this.backCommand = new Command(this.main.lang.get("29"), Command.BACK, 0);
    this.okCommand = new Command(this.main.lang.get("27"), Command.OK, 0);
    this.isNew = false;
    
    this.flagsGroup = new ChoiceGroup("Флаги доступа", Choice.MULTIPLE, new String[] { "public", "private", "protected", "static", "final", "volatile", "transient" }, null);
    
    // Flag positions must match the choice order public, private, protected, static, final,
    // volatile, transient. An array longer than seven makes setSelectedIndex throw
    // IndexOutOfBoundsException.
    for (int i = 0; i < flags.length; i++) {
      this.flagsGroup.setSelectedIndex(i, flags[i]);
    }
    
    // The initial text must fit the 500-character limit, otherwise the TextField constructor
    // throws IllegalArgumentException.
    this.nameField = new TextField("Имя", name, 500, TextField.ANY);
    this.typeField = new TextField("Тип", type, 500, TextField.ANY);
    append(this.flagsGroup);
    append(this.nameField);
    append(this.typeField);
    addCommand(this.okCommand);
    addCommand(this.backCommand);
    setCommandListener(this);
  }
  
  FieldEditForm(Main main) {
    super(main.lang.get("70"));
    this.main = main;
    this.backCommand = new Command(this.main.lang.get("29"), Command.BACK, 0);
    this.okCommand = new Command(this.main.lang.get("27"), Command.OK, 0);
    this.isNew = true;
    
    this.flagsGroup = new ChoiceGroup("Флаги доступа", Choice.MULTIPLE, new String[] { "public", "private", "protected", "static", "final", "volatile", "transient" }, null);
    
    for (int i = 0; i < this.flagsGroup.size(); i++) {
      this.flagsGroup.setSelectedIndex(i, false);
    }
    
    this.nameField = new TextField("Имя", "myField", 500, TextField.ANY);
    // The default type is written as a JVM field descriptor, not as a Java source type name.
    this.typeField = new TextField("Тип", "Ljava/lang/String;", 500, TextField.ANY);
    append(this.flagsGroup);
    append(this.nameField);
    append(this.typeField);
    addCommand(this.okCommand);
    addCommand(this.backCommand);
    setCommandListener(this);
  }
  
  // Maps the selected choices to JVM field access flag bits.
  private int computeAccessFlags() {
    boolean[] selected = new boolean[this.flagsGroup.size()];
    this.flagsGroup.getSelectedFlags(selected);
    // Example: selecting public, static and final gives 0x1 | 0x8 | 0x10 = 0x19. Volatile and
    // transient map to 0x40 and 0x80, so bit 0x20 is never set here.
    int flags = 0;
    for (int j = 0; j < selected.length; j++) {
      if (selected[j]) {
        switch (j) {
        case 0: 
          flags |= 0x1;
          break;
        case 1: 
          flags |= 0x2;
          break;
        case 2: 
          flags |= 0x4;
          break;
        
        case 3: 
          flags |= 0x8;
          break;
        case 4: 
          flags |= 0x10;
          break;
        case 5: 
          flags |= 0x40;
          break;
        case 6: 
          flags |= 0x80;
          break;
        
        }
        
      }
    }
    return flags;
  }
  
  public final void commandAction(Command command, Displayable displayable) {
    if ((command == this.okCommand) && (!this.isNew)) {
      ClassFile classFile = this.main.classFile;
      // Main supplies the index of the field being edited; it must be within the fields array.
      int index = Main.selectedFieldIndex(this.main);
      int accessFlags = computeAccessFlags();
      int nameIndex = this.main.classFile.addConstant(new Utf8Constant(this.nameField.getString()));
      int descriptorIndex = this.main.classFile.addConstant(new Utf8Constant(this.typeField.getString()));
      
      FieldEntry field = classFile.fields[index]; 
      // The existing entry is changed in place, so the name and descriptor indices below replace
      // the old references.
      field.accessFlags = accessFlags; 
      
      field.nameIndex = nameIndex; 
      field.descriptorIndex = descriptorIndex;
      
      this.main.display.setCurrent(this.main.mainScreen);
      this.main.editing = false;
    } else if ((command == this.okCommand) && (this.isNew)) {
      FieldEntry newField = new FieldEntry(computeAccessFlags(), this.main.classFile.addConstant(new Utf8Constant(this.nameField.getString())), this.main.classFile.addConstant(new Utf8Constant(this.typeField.getString())));
      ClassFile classFile = this.main.classFile;
      int count = classFile.fieldCount;
      // Grow the fields array by one slot when it is full.
      if (classFile.fields.length <= count) {
        FieldEntry[] oldFields = classFile.fields;
        // The array grows by exactly one slot. Example: with count 3 and length 3, a length-4
        // array receives the three old entries, the new field goes to slot 3, and fieldCount
        // becomes 4.
        classFile.fields = new FieldEntry[count + 1];
        System.arraycopy(oldFields, 0, classFile.fields, 0, count);
      }
      classFile.fields[classFile.fieldCount++] = newField;
      // Only the add branch asks Main to rebuild its field listing.
      Main.refreshFields(this.main);
      this.main.display.setCurrent(this.main.mainScreen);
      this.main.editing = false;
    } else if (command == this.backCommand) {
      // Back discards the form's values and, unlike OK, leaves main.editing unchanged.
      this.main.display.setCurrent(this.main.mainScreen);
    }
  }
}
