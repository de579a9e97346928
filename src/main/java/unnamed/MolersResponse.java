/*
 * Event carrying a list of Moler records under the attribute key molers, read back with an
 * unchecked cast.
 */
package unnamed;

import java.util.List;

import me.everything.mole.database.Moler;

public class MolersResponse extends EventBase {
    public MolersResponse(Object sender, List<Moler> molers) {
        super(sender);
        setAttribute("molers", molers);
    }

    public List<Moler> getMolers() {
        return (List<Moler>) getAttribute("molers");
    }
}
