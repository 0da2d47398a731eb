// Part of the server stand-in (see StubServer): api/services' paid services (State.services) — turning ads off for a
// time (adsOff, with act 52 to the user's devices; getAdsOffInfo), and crediting the coins of Play purchases
// (verifyAndroidPurchase). The site asks Play whether a purchase token was paid; here Play is a stand-in too:
// it knows no purchase as paid until a test hands one in (Services.pay), as the billing host answers unpaid.
package stubserver;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServicesApi {
    /** a coin pack's product id, as the app names them (coins10 … coins1000) */
    private static final Pattern COINS = Pattern.compile("coins(\\d+)");
    /** the price of a day without ads, in coins */
    static final int ADS_OFF_DAY_COST = 2;

    private ServicesApi() {
    }

    /** coins, ads turned off, and the purchases Play knows of */
    public static final class Services {
        /** each user's coins */
        public final Map<Integer, Integer> coins = new ConcurrentHashMap<>();
        /** until when (epoch seconds) each user turned ads off */
        public final Map<Integer, Long> adsOffUntil = new ConcurrentHashMap<>();
        /** Play's paid purchases: token → product (none unless a test hands one in) */
        private final Map<String, String> paid = new ConcurrentHashMap<>();
        /** the tokens whose coins were credited */
        private final Set<String> credited = ConcurrentHashMap.newKeySet();

        /** Play reports a purchase of a product as paid */
        public void pay(String token, String product) {
            paid.put(token, product);
        }

        public int coins(State.User user) {
            return coins.getOrDefault(user.id, 0);
        }
    }

    static void register(StubServer server) {
        State state = server.state;
        Services services = state.services;

        // ads off for Offtime days; the user's devices hear it (act 52)
        server.handle("services", "adsOff", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            int days = call.intParam("Offtime", 0);
            if (days <= 0) return Api.error(2, "Выберите срок");
            long now = System.currentTimeMillis() / 1000;
            services.adsOffUntil.merge(user.id, now + days * 86400L, (was, more) -> Math.max(was, now) + days * 86400L);
            state.push(user, state.event(52, "off", 1));
            return Api.ok().put("until", services.adsOffUntil.get(user.id));
        });

        server.handle("services", "getAdsOffInfo", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            long until = services.adsOffUntil.getOrDefault(user.id, 0L);
            return Api.ok().put("day_cost", ADS_OFF_DAY_COST).put("coins", services.coins(user))
                    .put("off", until > System.currentTimeMillis() / 1000 ? 1 : 0).put("until", until);
        });

        // each purchase ("product:token", puRchases once a purchase): Play must know it as paid; its coins are credited once
        server.handle("services", "verifyAndroidPurchase", call -> {
            State.User user = call.user();
            if (user == null) return Api.authRequired();
            int credited = 0;
            for (String purchase : call.values("puRchases")) {
                String[] parts = purchase.split(":", 2);
                Matcher m = COINS.matcher(parts[0]);
                String token = parts.length > 1 ? parts[1] : "";
                if (!m.matches() || !parts[0].equals(services.paid.get(token)))
                    return Api.error(3, "Покупка не подтверждена Google Play");
                if (services.credited.add(token)) credited += Integer.parseInt(m.group(1));
            }
            int total = services.coins.merge(user.id, credited, Integer::sum);
            return Api.ok().put("coins", total);
        });
    }
}
