package go.adapi.gojni;

public final class R  { 

}
