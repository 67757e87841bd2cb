package unnamed;

public class StringHolderA {
    private String value;

    public StringHolderA(String str){
        this.value = str;
    }
}
