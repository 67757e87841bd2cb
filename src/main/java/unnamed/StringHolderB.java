package unnamed;

public class StringHolderB {
    private String value;

    public StringHolderB(String str){
        this.value = str;
    }
}
