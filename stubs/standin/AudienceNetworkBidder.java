// Stand-in for Facebook Audience Network's OpenRTB bidder, outside code: endpoints of a
// StandinServer. "placementbid.ortb" answers a bid request (JSON body) with one bid at the price
// that the run gives (`price`, in dollars; null: no bid, HTTP 204) for the request's first
// impression: its ad markup names the placement (tagid) and buyer (user.buyeruid), its win and loss
// notice URLs ("fbwin", "fbloss", with the ${AUCTION_LOSS} macro) lead back to this server, which
// records them. A run points the SDK at it with the setting BIDDER_URL = url().
package standin;

import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudienceNetworkBidder implements Function<StandinServer.Request, StandinServer.Response> {
    public volatile Double price;
    private final String base;

    public AudienceNetworkBidder(StandinServer server) {
        base = server.url("fb");
        server.endpoint("placementbid.ortb", this);
        server.endpoint("fbwin", request -> new StandinServer.Response(200, ""));
        server.endpoint("fbloss", request -> new StandinServer.Response(200, ""));
    }

    /** The bidder URL, for the setting BIDDER_URL. */
    public String url() {
        return base + "placementbid.ortb";
    }

    @Override
    public StandinServer.Response apply(StandinServer.Request request) {
        Double offer = price;
        try {
            JSONObject bidRequest = new JSONObject(request.body);
            JSONObject imp = bidRequest.getJSONArray("imp").getJSONObject(0);
            if (offer == null)
                return new StandinServer.Response(204, "");
            String auction = bidRequest.getString("id") + "-" + imp.getString("id");
            JSONObject markup = new JSONObject().put("placement", imp.getString("tagid"))
                    .put("buyer", bidRequest.getJSONObject("user").getString("buyeruid"));
            JSONObject bid = new JSONObject().put("id", auction).put("impid", imp.getString("id")).put("price", offer)
                    .put("adm", markup.toString())
                    .put("nurl", base + "fbwin?auction=" + auction)
                    .put("lurl", base + "fbloss?auction=" + auction + "&reason=${AUCTION_LOSS}");
            return new StandinServer.Response(200, new JSONObject().put("id", bidRequest.getString("id"))
                    .put("seatbid", new JSONArray().put(new JSONObject().put("bid", new JSONArray().put(bid)))).toString());
        } catch (Exception e) {
            return new StandinServer.Response(400, "bad bid request: " + e.getMessage());
        }
    }
}
