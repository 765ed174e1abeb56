// Replacement of the app's REST server, used for development and tests (not part of the app).
// In-memory state (fresh from stubs/server/seed.json at each start) and the rules of every endpoint.
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class Store {

    private static final String TAG = Store.class.getSimpleName();

    static final ZoneId ZONE = ZoneId.of("Asia/Hong_Kong");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final String PENDING = "pending";
    static final String PAID = "paid";
    static final String CASH = "cash_octopus";
    static final String ASIA_PAY = "asia_pay";

    /** Endpoints that work without username + token. */
    static final Set<String> OPEN_ENDPOINTS = Set.of("login", "logout", "getPropertyBasic", "getPropertyInfo");

    static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList(
            "login", "logout", "setPushToken", "getPropertyBasic", "getPropertyInfo", "getProfile",
            "changePassword", "setReceivePush", "setReceiveReminder", "setPreferenceLanguage",
            "signInVenueByUser", "getVenues", "getVenueById", "getTimeslots", "getVenueBackups",
            "getRecentAvailability", "previewVenueBooking", "venueBooking", "venueSettlePayment",
            "getCourses", "getCourseById", "previewCourseApplication", "courseApply", "courseSettlePayment",
            "getBookingRecords", "getCategories", "getProductsByShop", "getProductsByCategory",
            "getProductById", "addProductToCart", "previewCartCheckout", "confirmCartCheckout",
            "removeFromCart", "cartCheckout", "getOrdersByMemberId", "getOrderById",
            "getGalleryCategories", "getGalleryById", "getNoticesByUser", "getNoticeById"));

    /** What an endpoint answers: the envelope's success, error lines and data. */
    static final class Reply {
        final boolean success;
        final List<String> error;
        final Object data;

        Reply(boolean success, List<String> error, Object data) {
            this.success = success;
            this.error = error;
            this.data = data;
        }
    }

    /** A payment opened for bookings, an application or an order; AsiaPay's orderRef is transaction_id-verify. */
    private static final class Payment {
        String transactionId;
        String verify;
        String kind;
        List<Integer> refs;
        double amount;
        boolean paid;
    }

    private static final class Order {
        int id;
        String member;
        /** Product id to count: taken from stock and the member's cart once the order is paid. */
        Map<Integer, Integer> lines;
        Map<String, Object> json;
    }

    private static final class Quote {
        Seed.Venue venue;
        Seed.Purpose purpose;
        Seed.Room room;
        LocalDate date;
        final List<Seed.Slot> slots = new ArrayList<>();
        double total;
        final List<String> errors = new ArrayList<>();
    }

    private static final class CourseQuote {
        Seed.Course course;
        final Map<String, Integer> counts = new LinkedHashMap<>();
        final List<Map<String, Object>> fees = new ArrayList<>();
        double total;
        final List<String> errors = new ArrayList<>();
    }

    private static final class CartCalc {
        final List<Map<String, Object>> items = new ArrayList<>();
        final List<Map<String, Object>> shortItems = new ArrayList<>();
        final Map<Integer, Integer> orderable = new LinkedHashMap<>();
        double oriTotal;
        double discount;
        double total;
        double deliverFee;
        boolean canDeliver = true;
        String coupon = "";
        boolean couponRefused;
    }

    private final Seed mSeed;
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, String> mBookingTokens = new HashMap<>();
    private final Map<String, Map<Integer, Integer>> mCarts = new HashMap<>();
    private final List<Order> mOrders = new ArrayList<>();
    private final Map<String, Payment> mPayments = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextBookingId = 1;
    private int mNextApplicationId = 1;
    private int mNextOrderId = 1;
    private int mNextTransactionId = 100001;

    Store(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            mSeed = new Gson().fromJson(reader, Seed.class);
        }
        LocalDate today = today();
        String stamp = stamp();
        if (mSeed.bookings == null) {
            mSeed.bookings = new ArrayList<>();
        }
        for (Seed.Booking booking : mSeed.bookings) {
            booking.id = mNextBookingId++;
            booking.date = today.plusDays(booking.day);
            booking.cost = 0;
            for (int slotId : booking.slot_ids) {
                booking.cost += slot(venue(booking.venue_id), slotId).cost;
            }
            booking.created_at = stamp;
            booking.updated_at = stamp;
        }
        if (mSeed.applications == null) {
            mSeed.applications = new ArrayList<>();
        }
        for (Seed.Application application : mSeed.applications) {
            application.id = mNextApplicationId++;
            application.total = 0;
            for (Seed.Fee fee : course(application.course_id).fees) {
                application.total += fee.cost * application.counts.getOrDefault(String.valueOf(fee.pid), 0);
            }
            application.created_at = stamp;
            application.updated_at = stamp;
        }
    }

    // ---- entry points used by ReplacementServer ----

    /** The member owning this username + token, or null (the server then answers 401). */
    synchronized Seed.Member authenticate(JsonObject request) {
        String username = str(request, "username");
        String owner = mTokens.get(str(request, "token"));
        if (username == null || owner == null || !owner.equals(username)) {
            return null;
        }
        return member(username);
    }

    synchronized Reply call(String name, JsonObject r, Seed.Member me) {
        switch (name) {
            case "login": return login(r);
            case "logout": return logout(r);
            case "setPushToken": me.push_token = str(r, "push_token"); return ok(null);
            case "getPropertyBasic": return getPropertyBasic(r);
            case "getPropertyInfo": return getPropertyInfo(r);
            case "getProfile": return ok(map("member", memberJson(me)));
            case "changePassword": return changePassword(r, me);
            case "setReceivePush": return setFlag(r, me, true);
            case "setReceiveReminder": return setFlag(r, me, false);
            case "setPreferenceLanguage": return setPreferenceLanguage(r, me);
            case "signInVenueByUser": return signInVenue(r, me);
            case "getVenues": return getVenues(r);
            case "getVenueById": return getVenueById(r, me);
            case "getTimeslots": return getTimeslots(r);
            case "getVenueBackups": return getVenueBackups(r);
            case "getRecentAvailability": return getRecentAvailability(r);
            case "previewVenueBooking": return previewVenueBooking(r);
            case "venueBooking": return venueBooking(r, me);
            case "venueSettlePayment": return venueSettlePayment(r, me);
            case "getCourses": return getCourses(r);
            case "getCourseById": return getCourseById(r);
            case "previewCourseApplication": return previewCourseApplication(r);
            case "courseApply": return courseApply(r, me);
            case "courseSettlePayment": return courseSettlePayment(r, me);
            case "getBookingRecords": return getBookingRecords(me);
            case "getCategories": return getCategories(r);
            case "getProductsByShop": return getProductsByShop(r);
            case "getProductsByCategory": return getProductsByCategory(r);
            case "getProductById": return getProductById(r);
            case "addProductToCart": return addProductToCart(r, me);
            case "previewCartCheckout": return previewCart(r, me, true);
            case "confirmCartCheckout": return previewCart(r, me, false);
            case "removeFromCart": cart(me).remove(integer(r, "product_id")); return ok(null);
            case "cartCheckout": return cartCheckout(r, me);
            case "getOrdersByMemberId": return getOrders(me);
            case "getOrderById": return getOrderById(r, me);
            case "getGalleryCategories": return getGalleryCategories(r);
            case "getGalleryById": return getGalleryById(r);
            case "getNoticesByUser": return getNoticesByUser();
            case "getNoticeById": return getNoticeById(r);
            default: return fail("Unknown endpoint");
        }
    }

    /** AsiaPay's server-to-server notice: successcode 0 marks the payment of orderRef paid. */
    synchronized boolean dataFeed(String orderRef, String successCode) {
        Payment payment = null;
        int dash = orderRef == null ? -1 : orderRef.lastIndexOf('-');
        if (dash > 0) {
            payment = mPayments.get(orderRef.substring(0, dash));
            if (payment != null && !payment.verify.equals(orderRef.substring(dash + 1))) {
                payment = null;
            }
        }
        if (payment == null) {
            return false;
        }
        if ("0".equals(successCode) && !payment.paid) {
            payment.paid = true;
            String stamp = stamp();
            for (int ref : payment.refs) {
                if (payment.kind.equals("venue")) {
                    Seed.Booking booking = booking(ref);
                    booking.status = PAID;
                    booking.updated_at = stamp;
                } else if (payment.kind.equals("course")) {
                    Seed.Application application = application(ref);
                    application.status = PAID;
                    application.updated_at = stamp;
                } else {
                    Order order = order(ref);
                    order.json.put("status", PAID);
                    order.json.put("updated_at", stamp);
                    Map<Integer, Integer> cart = cart(member(order.member));
                    for (Map.Entry<Integer, Integer> line : order.lines.entrySet()) {
                        int ordered = line.getValue();
                        product(line.getKey()).stock -= ordered;
                        cart.computeIfPresent(line.getKey(), (pid, count) -> count > ordered ? count - ordered : null);
                    }
                }
            }
        }
        return true;
    }

    // ---- start-up, login, account ----

    private Reply login(JsonObject r) {
        Seed.Member m = member(str(r, "username"));
        String password = str(r, "password");
        if (m == null || password == null || !password.equals(m.password)) {
            return fail("Wrong username or password");
        }
        Map<String, Object> data = map(
                "property_id", propertyId(),
                "preference_language_id", m.preference_language_id,
                "receive_push", m.receive_push,
                "receive_reminder", m.receive_reminder,
                "can_book", m.can_book,
                "can_purchase", m.can_purchase,
                "is_first_login", m.is_first_login,
                "force_reset_password", m.force_reset_password);
        if (m.is_first_login > 0) {
            // The app shows its own "activate on the web portal first" message; no token.
            return new Reply(false, new ArrayList<>(), data);
        }
        String token = randomHex(16);
        mTokens.put(token, m.username);
        data.put("token", token);
        return ok(data);
    }

    private Reply logout(JsonObject r) {
        String token = str(r, "token");
        if (token != null && token.length() > 0 && mTokens.getOrDefault(token, "").equals(str(r, "username"))) {
            mTokens.remove(token);
        }
        return ok(null);
    }

    private Reply getPropertyBasic(JsonObject r) {
        if (intOr(r, "property_id", 0) != propertyId()) {
            return fail("Unknown property");
        }
        List<JsonObject> shops = new ArrayList<>();
        for (JsonObject shop : mSeed.shops) {
            JsonObject copy = shop.deepCopy();
            copy.addProperty("property_id", propertyId());
            shops.add(copy);
        }
        return ok(map("property", mSeed.property, "shops", shops, "covers", mSeed.covers));
    }

    private Reply getPropertyInfo(JsonObject r) {
        String type = str(r, "type");
        Seed.Page page = type == null ? null : mSeed.pages.get(type);
        if (page == null) {
            return fail("Unknown information page");
        }
        int pid = new ArrayList<>(mSeed.pages.keySet()).indexOf(type) + 1;
        return ok(map("info", map("pid", pid, "text", map("text", page.text), "cover", slides(page.cover))));
    }

    private Reply changePassword(JsonObject r, Seed.Member me) {
        String password = str(r, "password");
        String newPassword = str(r, "new_password");
        if (password == null || !password.equals(me.password)) {
            return fail("The current password is wrong");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            return fail("The new password must not be empty");
        }
        me.password = newPassword;
        me.force_reset_password = 0;
        return ok(null);
    }

    private Reply setFlag(JsonObject r, Seed.Member me, boolean push) {
        Integer receive = integer(r, "receive");
        if (receive == null) {
            return fail("Missing receive value");
        }
        if (push) {
            me.receive_push = receive > 0 ? 1 : 0;
        } else {
            me.receive_reminder = receive > 0 ? 1 : 0;
        }
        return ok(null);
    }

    private Reply setPreferenceLanguage(JsonObject r, Seed.Member me) {
        String language = str(r, "preference_language_id");
        if (!Arrays.asList("en", "tc", "sc").contains(language)) {
            return fail("Unknown language");
        }
        me.preference_language_id = language;
        return ok(null);
    }

    /** The QR text "VENUE-<pid>" names a venue; the member needs a booking there whose slot covers now. */
    private Reply signInVenue(JsonObject r, Seed.Member me) {
        String qr = str(r, "qr");
        Seed.Venue venue = null;
        if (qr != null && qr.trim().startsWith("VENUE-")) {
            try {
                venue = venue(Integer.parseInt(qr.trim().substring(6)));
            } catch (NumberFormatException e) {
                venue = null;
            }
        }
        if (venue == null) {
            return fail("This QR code does not belong to a venue");
        }
        LocalDateTime now = now();
        for (Seed.Booking booking : mSeed.bookings) {
            if (booking.member.equals(me.username) && booking.venue_id == venue.pid
                    && booking.date.equals(now.toLocalDate()) && active(booking)) {
                for (int slotId : booking.slot_ids) {
                    Seed.Slot slot = slot(venue, slotId);
                    if (!now.toLocalTime().isBefore(time(slot.start_time)) && now.toLocalTime().isBefore(time(slot.end_time))) {
                        booking.checked_in_at = stamp();
                        return ok(null);
                    }
                }
            }
        }
        return fail("You have no booking at " + venue.name + " at this time");
    }

    // ---- venues ----

    private Reply getVenues(JsonObject r) {
        if (intOr(r, "property_id", 0) != propertyId()) {
            return fail("Unknown property");
        }
        List<Object> venues = new ArrayList<>();
        for (Seed.Venue venue : mSeed.venues) {
            venues.add(venueJson(venue));
        }
        return ok(map("venues", venues));
    }

    private Reply getVenueById(JsonObject r, Seed.Member me) {
        Seed.Venue venue = venue(intOr(r, "venue_id", 0));
        if (venue == null) {
            return fail("Unknown venue");
        }
        String bookingToken = randomHex(12);
        mBookingTokens.put(bookingToken, me.username + "|" + venue.pid);
        return ok(map("venue", venueJson(venue), "booking_token", bookingToken));
    }

    private Reply getTimeslots(JsonObject r) {
        Seed.Venue venue = venue(intOr(r, "venue_id", 0));
        if (venue == null) {
            return fail("Unknown venue");
        }
        Seed.Purpose purpose = purpose(venue, intOr(r, "purpose_id", 0));
        if (purpose == null) {
            return fail("Unknown purpose");
        }
        LocalDate date = date(str(r, "date"));
        if (date == null || !bookingDates(venue).contains(date)) {
            return fail("This date is not open for booking");
        }
        return ok(map("date", date.format(DATE), "c_limit", purpose.c_limit, "m_limit", purpose.m_limit,
                "is_hoilday", 0, "timeslots", slotsJson(venue, date)));
    }

    private Reply getVenueBackups(JsonObject r) {
        Seed.Venue venue = venue(intOr(r, "venue_id", 0));
        if (venue == null) {
            return fail("Unknown venue");
        }
        if (venue.can_backup < 1) {
            return fail("Stand-by booking is not available for this venue");
        }
        List<Object> items = new ArrayList<>();
        for (Seed.Purpose purpose : venue.purposes) {
            items.add(map("purpose", purposeJson(purpose), "timeslots", slotsJson(venue, today())));
        }
        return ok(items);
    }

    private Reply getRecentAvailability(JsonObject r) {
        Seed.Venue venue = venue(intOr(r, "venue_id", 0));
        if (venue == null) {
            return fail("Unknown venue");
        }
        List<Object> purposes = new ArrayList<>();
        for (Seed.Purpose purpose : venue.purposes) {
            List<Object> days = new ArrayList<>();
            for (LocalDate date : bookingDates(venue)) {
                days.add(map("date", date.format(DATE), "timeslot", slotsJson(venue, date)));
            }
            Map<String, Object> json = purposeJson(purpose);
            json.put("timeslots", days);
            purposes.add(json);
        }
        return ok(map("pid", venue.pid, "name", venue.name, "purposes", purposes));
    }

    private Reply previewVenueBooking(JsonObject r) {
        Quote quote = quote(r);
        if (!quote.errors.isEmpty()) {
            return fail(quote.errors);
        }
        List<Object> slots = new ArrayList<>();
        for (Seed.Slot slot : quote.slots) {
            slots.add(map("pid", slot.pid, "timeslot_id", slot.pid, "purpose_id", quote.purpose.purpose_id,
                    "room_id", quote.room.pid, "purpose", quote.purpose.name, "date", quote.date.format(DATE),
                    "start_time", slot.start_time, "end_time", slot.end_time, "cost", slot.cost,
                    "is_internet_payment", slot.is_internet_payment));
        }
        return ok(map("timeslots", slots, "total", quote.total, "can_octopus", quote.venue.can_octopus));
    }

    private Reply venueBooking(JsonObject r, Seed.Member me) {
        Quote quote = quote(r);
        List<String> errors = quote.errors;
        String method = str(r, "method");
        String bookingToken = str(r, "booking_token");
        if (me.can_book <= 0) {
            errors.add("Your account cannot make bookings");
        }
        if (!CASH.equals(method) && !ASIA_PAY.equals(method)) {
            errors.add("Unknown payment method");
        }
        if (quote.venue != null && (bookingToken == null
                || !(me.username + "|" + quote.venue.pid).equals(mBookingTokens.get(bookingToken)))) {
            errors.add("The booking page has expired, please open the venue again");
        }
        if (errors.isEmpty() && CASH.equals(method) && !quote.date.equals(today()) && !quote.venue.can_octopus) {
            errors.add("Payment at the venue is only available for today's bookings");
        }
        if (errors.isEmpty() && ASIA_PAY.equals(method)) {
            for (Seed.Slot slot : quote.slots) {
                if (slot.is_internet_payment <= 0) {
                    errors.add("Online payment is not available for " + slot.start_time + " - " + slot.end_time);
                }
            }
        }
        if (!errors.isEmpty()) {
            return fail(errors);
        }
        mBookingTokens.remove(bookingToken);
        Seed.Booking booking = new Seed.Booking();
        booking.id = mNextBookingId++;
        booking.member = me.username;
        booking.venue_id = quote.venue.pid;
        booking.purpose_id = quote.purpose.purpose_id;
        booking.room_id = quote.room.pid;
        booking.slot_ids = new ArrayList<>();
        for (Seed.Slot slot : quote.slots) {
            booking.slot_ids.add(slot.pid);
        }
        booking.date = quote.date;
        booking.method = method;
        booking.status = PENDING;
        booking.cost = quote.total;
        booking.created_at = stamp();
        booking.updated_at = booking.created_at;
        mSeed.bookings.add(booking);
        return ok(map("booking_ids", Collections.singletonList(booking.id)));
    }

    private Reply venueSettlePayment(JsonObject r, Seed.Member me) {
        JsonArray ids = array(r, "booking_ids");
        if (ids == null || ids.size() == 0) {
            return fail("No booking to pay");
        }
        List<Integer> refs = new ArrayList<>();
        double amount = 0;
        for (JsonElement element : ids) {
            Seed.Booking booking = booking(element.getAsInt());
            if (booking == null || !booking.member.equals(me.username)) {
                return fail("Unknown booking " + element.getAsString());
            }
            if (!PENDING.equals(booking.status)) {
                return fail("Booking " + booking.id + " is not awaiting payment");
            }
            refs.add(booking.id);
            amount += booking.cost;
        }
        return settle(r, "venue", refs, amount);
    }

    /** Checks the amount the app sends against ours and opens the payment. */
    private Reply settle(JsonObject r, String kind, List<Integer> refs, double amount) {
        Double sent = number(r, "amount");
        if (sent == null || Math.abs(sent - amount) > 0.005) {
            return fail("The amount does not match, please try again");
        }
        Payment payment = openPayment(kind, refs, amount);
        return ok(map("transaction_id", payment.transactionId, "verify", payment.verify));
    }

    private Payment openPayment(String kind, List<Integer> refs, double amount) {
        Payment payment = new Payment();
        payment.transactionId = String.valueOf(mNextTransactionId++);
        payment.verify = randomHex(8);
        payment.kind = kind;
        payment.refs = refs;
        payment.amount = money(amount);
        mPayments.put(payment.transactionId, payment);
        return payment;
    }

    /** Validates a previewVenueBooking / venueBooking body: one date, purpose and room, free consecutive slots. */
    private Quote quote(JsonObject r) {
        Quote quote = new Quote();
        quote.venue = venue(intOr(r, "venue_id", 0));
        if (quote.venue == null) {
            quote.errors.add("Unknown venue");
            return quote;
        }
        JsonArray chosen = array(r, "timeslots");
        if (chosen == null || chosen.size() == 0) {
            quote.errors.add("Please choose at least one time slot");
            return quote;
        }
        Integer purposeId = null;
        Integer roomId = null;
        String dateText = null;
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < chosen.size(); i++) {
            JsonObject item = chosen.get(i).isJsonObject() ? chosen.get(i).getAsJsonObject() : new JsonObject();
            if (i == 0) {
                purposeId = integer(item, "purpose_id");
                roomId = integer(item, "room_id");
                dateText = str(item, "date");
            } else if (!String.valueOf(purposeId).equals(String.valueOf(integer(item, "purpose_id")))
                    || !String.valueOf(roomId).equals(String.valueOf(integer(item, "room_id")))
                    || !String.valueOf(dateText).equals(String.valueOf(str(item, "date")))) {
                quote.errors.add("All time slots must be for the same date, purpose and room");
                return quote;
            }
            Seed.Slot slot = slot(quote.venue, intOr(item, "timeslot_id", 0));
            if (slot == null) {
                quote.errors.add("Unknown time slot");
                return quote;
            }
            if (quote.slots.contains(slot)) {
                quote.errors.add("The same time slot is chosen twice");
                return quote;
            }
            quote.slots.add(slot);
            indexes.add(quote.venue.slots.indexOf(slot));
        }
        quote.purpose = purposeId == null ? null : purpose(quote.venue, purposeId);
        quote.room = roomId == null ? null : room(quote.venue, roomId);
        quote.date = date(dateText);
        if (quote.purpose == null) {
            quote.errors.add("Unknown purpose");
        }
        if (quote.room == null) {
            quote.errors.add("Unknown room");
        }
        if (quote.date == null || !bookingDates(quote.venue).contains(quote.date)) {
            quote.errors.add("This date is not open for booking");
        }
        if (!quote.errors.isEmpty()) {
            return quote;
        }
        if (quote.slots.size() < quote.purpose.m_limit) {
            quote.errors.add("Please choose at least " + quote.purpose.m_limit + " time slot(s)");
        }
        if (quote.slots.size() > quote.purpose.c_limit) {
            quote.errors.add("You can book at most " + quote.purpose.c_limit + " time slot(s)");
        }
        quote.slots.sort((a, b) -> Integer.compare(quote.venue.slots.indexOf(a), quote.venue.slots.indexOf(b)));
        Collections.sort(indexes);
        if (indexes.get(indexes.size() - 1) - indexes.get(0) != indexes.size() - 1) {
            quote.errors.add("The time slots must be consecutive");
        }
        LocalDateTime now = now();
        for (Seed.Slot slot : quote.slots) {
            if (!now.isBefore(quote.date.atTime(time(slot.end_time)))) {
                quote.errors.add("The time slot " + slot.start_time + " - " + slot.end_time + " has already ended");
            } else if (taken(quote.venue, quote.date, slot.pid, quote.room.pid)) {
                quote.errors.add("The time slot " + slot.start_time + " - " + slot.end_time + " of " + quote.room.name + " is already booked");
            }
            quote.total += slot.cost;
        }
        quote.total = money(quote.total);
        return quote;
    }

    private Map<String, Object> venueJson(Seed.Venue venue) {
        double min = Double.MAX_VALUE;
        double max = 0;
        for (Seed.Slot slot : venue.slots) {
            min = Math.min(min, slot.cost);
            max = Math.max(max, slot.cost);
        }
        List<Object> purposes = new ArrayList<>();
        for (Seed.Purpose purpose : venue.purposes) {
            purposes.add(purposeJson(purpose));
        }
        List<String> dates = new ArrayList<>();
        for (LocalDate date : bookingDates(venue)) {
            dates.add(date.format(DATE));
        }
        return map("pid", venue.pid, "name", venue.name, "desc", venue.desc, "purposes", purposes,
                "booking_dates", dates, "covers", slides(venue.covers), "image_path_m", venue.image,
                "image_path_d", venue.image, "booking_from_day", 0, "booking_to_day", venue.booking_days - 1,
                "min_cost", min, "max_cost", max, "start_time", venue.slots.get(0).start_time,
                "end_time", venue.slots.get(venue.slots.size() - 1).end_time,
                "is_full", venueFull(venue) ? 1 : 0, "can_backup", venue.can_backup);
    }

    private static Map<String, Object> purposeJson(Seed.Purpose purpose) {
        return map("purpose_id", purpose.purpose_id, "name", purpose.name, "c_limit", purpose.c_limit,
                "m_limit", purpose.m_limit);
    }

    private List<Object> slotsJson(Seed.Venue venue, LocalDate date) {
        List<Object> slots = new ArrayList<>();
        for (Seed.Slot slot : venue.slots) {
            List<Object> rooms = new ArrayList<>();
            for (Seed.Room room : venue.rooms) {
                rooms.add(map("pid", room.pid, "name", room.name, "is_full", taken(venue, date, slot.pid, room.pid) ? 1 : 0));
            }
            slots.add(map("pid", slot.pid, "start_time", slot.start_time, "end_time", slot.end_time,
                    "date", date.format(DATE), "cost", slot.cost, "is_full", slotFull(venue, date, slot.pid) ? 1 : 0,
                    "is_reserved", 0, "is_internet_booking", 1, "is_internet_payment", slot.is_internet_payment,
                    "rooms", rooms));
        }
        return slots;
    }

    private List<LocalDate> bookingDates(Seed.Venue venue) {
        List<LocalDate> dates = new ArrayList<>();
        for (int day = 0; day < venue.booking_days; day++) {
            dates.add(today().plusDays(day));
        }
        return dates;
    }

    private boolean taken(Seed.Venue venue, LocalDate date, int slotId, int roomId) {
        for (Seed.Booking booking : mSeed.bookings) {
            if (booking.venue_id == venue.pid && booking.room_id == roomId && booking.date.equals(date)
                    && booking.slot_ids.contains(slotId) && active(booking)) {
                return true;
            }
        }
        return false;
    }

    private boolean slotFull(Seed.Venue venue, LocalDate date, int slotId) {
        for (Seed.Room room : venue.rooms) {
            if (!taken(venue, date, slotId, room.pid)) {
                return false;
            }
        }
        return true;
    }

    private boolean venueFull(Seed.Venue venue) {
        for (LocalDate date : bookingDates(venue)) {
            for (Seed.Slot slot : venue.slots) {
                if (!slotFull(venue, date, slot.pid)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean active(Seed.Booking booking) {
        return !"cancelled".equals(booking.status) && !"expired".equals(booking.status);
    }

    // ---- courses and booking records ----

    private Reply getCourses(JsonObject r) {
        if (intOr(r, "property_id", 0) != propertyId()) {
            return fail("Unknown property");
        }
        List<Object> courses = new ArrayList<>();
        for (Seed.Course course : mSeed.courses) {
            courses.add(courseJson(course));
        }
        return ok(map("courses", courses));
    }

    private Reply getCourseById(JsonObject r) {
        Seed.Course course = course(intOr(r, "course_id", 0));
        return course == null ? fail("Unknown course") : ok(map("course", courseJson(course)));
    }

    private Reply previewCourseApplication(JsonObject r) {
        CourseQuote quote = courseQuote(r);
        if (!quote.errors.isEmpty()) {
            return fail(quote.errors);
        }
        Map<String, Object> course = courseJson(quote.course);
        course.put("fees", quote.fees);
        course.put("total", quote.total);
        return ok(map("course", course));
    }

    private Reply courseApply(JsonObject r, Seed.Member me) {
        CourseQuote quote = courseQuote(r);
        String method = str(r, "method");
        if (me.can_book <= 0) {
            quote.errors.add("Your account cannot make bookings");
        }
        if (!CASH.equals(method) && !ASIA_PAY.equals(method)) {
            quote.errors.add("Unknown payment method");
        }
        if (!quote.errors.isEmpty()) {
            return fail(quote.errors);
        }
        Seed.Application application = new Seed.Application();
        application.id = mNextApplicationId++;
        application.member = me.username;
        application.course_id = quote.course.pid;
        application.counts = quote.counts;
        application.method = method;
        application.status = PENDING;
        application.total = quote.total;
        application.created_at = stamp();
        application.updated_at = application.created_at;
        mSeed.applications.add(application);
        return ok(map("apply_id", application.id));
    }

    private Reply courseSettlePayment(JsonObject r, Seed.Member me) {
        Seed.Application application = application(intOr(r, "application_id", 0));
        if (application == null || !application.member.equals(me.username)) {
            return fail("Unknown application");
        }
        if (!PENDING.equals(application.status)) {
            return fail("This application is not awaiting payment");
        }
        if (!"course".equals(str(r, "type"))) {
            return fail("Unknown payment type");
        }
        return settle(r, "course", Collections.singletonList(application.id), application.total);
    }

    /** Validates the fee counts: 0 = fee not taken, otherwise min..max; at least one place; places left. */
    private CourseQuote courseQuote(JsonObject r) {
        CourseQuote quote = new CourseQuote();
        quote.course = course(intOr(r, "course_id", 0));
        if (quote.course == null) {
            quote.errors.add("Unknown course");
            return quote;
        }
        // The application period is seeded relative to today: open when it spans day 0.
        if (quote.course.booking_from_day > 0 || quote.course.booking_to_day < 0) {
            quote.errors.add("Applications for this course are closed");
        }
        JsonArray apply = array(r, "apply");
        int places = 0;
        for (Seed.Fee fee : quote.course.fees) {
            int count = 0;
            for (int i = 0; apply != null && i < apply.size(); i++) {
                JsonObject item = apply.get(i).isJsonObject() ? apply.get(i).getAsJsonObject() : new JsonObject();
                Integer feeId = integer(item, "fee_id") != null ? integer(item, "fee_id") : integer(item, "pid");
                if (feeId != null && feeId == fee.pid) {
                    count = intOr(item, "count", 0);
                }
            }
            if (count < 0 || (count > 0 && (count < fee.min || count > fee.max))) {
                quote.errors.add(fee.name + ": please choose " + fee.min + " to " + fee.max);
            } else if (count > 0) {
                double subTotal = money(fee.cost * count);
                quote.counts.put(String.valueOf(fee.pid), count);
                quote.fees.add(map("pid", fee.pid, "fee_id", fee.pid, "name", fee.name, "count", count,
                        "cost", fee.cost, "cost_each", fee.cost, "sub_total", subTotal));
                quote.total = money(quote.total + subTotal);
                places += count;
            }
        }
        int left = quote.course.capacity - seats(quote.course);
        if (left <= 0) {
            quote.errors.add("This course is full");
        } else if (quote.errors.isEmpty() && places == 0) {
            quote.errors.add("Please choose at least one place");
        } else if (places > left) {
            quote.errors.add("Only " + left + " place(s) left");
        }
        return quote;
    }

    private Map<String, Object> courseJson(Seed.Course course) {
        LocalDate today = today();
        List<Object> fees = new ArrayList<>();
        for (Seed.Fee fee : course.fees) {
            fees.add(map("pid", fee.pid, "fee_id", fee.pid, "name", fee.name, "cost", fee.cost,
                    "cost_each", fee.cost, "min", fee.min, "max", fee.max));
        }
        return map("pid", course.pid, "name", course.name, "is_active", 1,
                "is_full", seats(course) >= course.capacity ? 1 : 0,
                "is_internet_booking", course.is_internet_booking,
                "booking_from", today.plusDays(course.booking_from_day).format(DATE),
                "booking_to", today.plusDays(course.booking_to_day).format(DATE),
                "start_date", today.plusDays(course.start_day).format(DATE),
                "end_date", today.plusDays(course.end_day).format(DATE),
                "start_time", course.start_time, "end_time", course.end_time,
                "date_remarks", course.date_remarks, "venue", course.venue, "lesson", course.lesson,
                "image_path_m", course.image, "image_path_d", course.image, "remarks", course.remarks,
                "cover", slides(course.covers), "fee", fees);
    }

    private int seats(Seed.Course course) {
        int seats = 0;
        for (Seed.Application application : mSeed.applications) {
            if (application.course_id == course.pid && !"cancelled".equals(application.status)) {
                for (int count : application.counts.values()) {
                    seats += count;
                }
            }
        }
        return seats;
    }

    private Reply getBookingRecords(Seed.Member me) {
        List<Object> venueRecords = new ArrayList<>();
        for (int i = mSeed.bookings.size() - 1; i >= 0; i--) {
            Seed.Booking booking = mSeed.bookings.get(i);
            if (!booking.member.equals(me.username)) {
                continue;
            }
            Seed.Venue venue = venue(booking.venue_id);
            Seed.Slot first = slot(venue, booking.slot_ids.get(0));
            Seed.Slot last = slot(venue, booking.slot_ids.get(booking.slot_ids.size() - 1));
            Map<String, Object> record = recordJson(me, booking.status, booking.method, booking.created_at, booking.updated_at);
            record.put("booking_id", booking.id);
            record.put("name", venue.name + " (" + purpose(venue, booking.purpose_id).name + ")");
            record.put("venue", room(venue, booking.room_id).name);
            record.put("date", booking.date.format(DATE));
            record.put("time", first.start_time + " - " + last.end_time);
            record.put("cost", booking.cost);
            venueRecords.add(record);
        }
        List<Object> courseRecords = new ArrayList<>();
        for (int i = mSeed.applications.size() - 1; i >= 0; i--) {
            Seed.Application application = mSeed.applications.get(i);
            if (!application.member.equals(me.username)) {
                continue;
            }
            Seed.Course course = course(application.course_id);
            Map<String, Object> record = recordJson(me, application.status, application.method, application.created_at, application.updated_at);
            record.put("application_id", application.id);
            record.put("name", course.name);
            record.put("course", course.name);
            record.put("venue", course.venue);
            record.put("date", today().plusDays(course.start_day).format(DATE));
            record.put("time", course.start_time + " - " + course.end_time);
            record.put("cost", application.total);
            courseRecords.add(record);
        }
        return ok(map("venue_records", venueRecords, "course_records", courseRecords));
    }

    private static Map<String, Object> recordJson(Seed.Member me, String status, String method, String created, String updated) {
        return map("device", "android", "status", status, "method", method, "remarks", "", "created_at", created,
                "updated_at", updated, "block", me.block_name, "floor", me.floor, "flat", me.flat);
    }

    // ---- shopping and orders ----

    private Reply getCategories(JsonObject r) {
        String shop = shop(str(r, "shop"));
        if (shop == null) {
            return fail("Unknown shop");
        }
        List<Object> cats = new ArrayList<>();
        for (Seed.Category category : mSeed.categories) {
            if (category.shop.equals(shop)) {
                cats.add(map("pid", category.pid, "name", category.name, "products", products(shop, category.pid)));
            }
        }
        return ok(map("slider", slides(mSeed.shop_sliders.get(shop)), "cats", cats, "products", products(shop, null)));
    }

    private Reply getProductsByShop(JsonObject r) {
        String shop = shop(str(r, "shop"));
        return shop == null ? fail("Unknown shop") : ok(map("products", products(shop, null)));
    }

    private Reply getProductsByCategory(JsonObject r) {
        Integer categoryId = integer(r, "cat_id");
        for (Seed.Category category : mSeed.categories) {
            if (categoryId != null && category.pid == categoryId) {
                return ok(map("products", products(category.shop, category.pid)));
            }
        }
        return fail("Unknown category");
    }

    private Reply getProductById(JsonObject r) {
        Seed.Product product = product(integer(r, "product_id"));
        return product == null ? fail("Unknown product") : ok(map("product", productJson(product)));
    }

    private Reply addProductToCart(JsonObject r, Seed.Member me) {
        Seed.Product product = product(integer(r, "product_id"));
        Integer count = integer(r, "count");
        if (product == null) {
            return fail("Unknown product");
        }
        if (count == null || count < 1) {
            return fail("Please choose a quantity");
        }
        if (me.can_purchase <= 0) {
            return fail("Your account cannot make purchases");
        }
        Map<Integer, Integer> cart = cart(me);
        int total = cart.getOrDefault(product.pid, 0) + count;
        if (product.stock <= 0) {
            return fail(product.name + " is out of stock");
        }
        if (total > product.stock) {
            return fail("Only " + product.stock + " of " + product.name + " left in stock");
        }
        if (product.max_buy != null && total > product.max_buy) {
            return fail("You can buy at most " + product.max_buy + " of " + product.name);
        }
        cart.put(product.pid, total);
        return ok(null);
    }

    /** previewCartCheckout (with the delivery-fee row) and confirmCartCheckout (without). */
    private Reply previewCart(JsonObject r, Seed.Member me, boolean feeRow) {
        CartCalc calc = calc(me, str(r, "coupon_code"));
        List<Map<String, Object>> items = new ArrayList<>(calc.items);
        if (feeRow && calc.canDeliver && !items.isEmpty() && calc.deliverFee > 0) {
            items.add(map("count", 1, "new_price", calc.deliverFee, "sub_total", calc.deliverFee));
        }
        Map<String, Object> cart = map("items", items, "stock_not_enough", calc.shortItems,
                "ori_total", calc.oriTotal, "discount", calc.discount, "coupon_code", calc.coupon,
                "total", calc.total, "can_deliver", calc.canDeliver, "deliver_fee", calc.deliverFee,
                "deliver_total", money(calc.total + calc.deliverFee),
                "recipient", me.surname + " " + me.given_name, "delivery_address", me.delivery_address);
        List<String> notes = new ArrayList<>();
        if (calc.couponRefused) {
            notes.add("The coupon code is not valid");
        }
        return new Reply(true, notes, cart);
    }

    /**
     * Lines with enough stock are ordered (lines short of stock were reported by the preview). They stay in the
     * cart and in stock until dataFeed reports the order's payment paid.
     */
    private Reply cartCheckout(JsonObject r, Seed.Member me) {
        CartCalc calc = calc(me, str(r, "coupon_code"));
        boolean delivery = intOr(r, "is_delivery", 0) > 0;
        String address = str(r, "address");
        String recipient = str(r, "recipient");
        List<String> errors = new ArrayList<>();
        if (me.can_purchase <= 0) {
            errors.add("Your account cannot make purchases");
        }
        if (calc.orderable.isEmpty()) {
            errors.add(calc.shortItems.isEmpty() ? "Your cart is empty" : "Not enough stock for the products in your cart");
        }
        if (calc.couponRefused) {
            errors.add("The coupon code is not valid");
        }
        if (delivery && !calc.canDeliver) {
            errors.add("Some products cannot be delivered");
        }
        if (delivery && (address == null || address.trim().isEmpty())) {
            errors.add("Please enter the delivery address");
        }
        if (delivery && (recipient == null || recipient.trim().isEmpty())) {
            errors.add("Please enter the recipient");
        }
        double amount = money(calc.total + (delivery ? calc.deliverFee : 0));
        Double sent = number(r, "amount");
        if (errors.isEmpty() && (sent == null || Math.abs(sent - amount) > 0.005)) {
            errors.add("The amount has changed, please check your cart again");
        }
        if (!errors.isEmpty()) {
            return fail(errors);
        }
        List<Object> detail = new ArrayList<>();
        for (Map.Entry<Integer, Integer> line : calc.orderable.entrySet()) {
            Seed.Product product = product(line.getKey());
            detail.add(map("name", product.name, "new_price", product.sale_price, "count", line.getValue(),
                    "sub_total", money(product.sale_price * line.getValue())));
        }
        Order order = new Order();
        order.id = mNextOrderId++;
        order.member = me.username;
        order.lines = new LinkedHashMap<>(calc.orderable);
        Payment payment = openPayment("order", Collections.singletonList(order.id), amount);
        String stamp = stamp();
        order.json = map("pid", order.id, "order_id", order.id, "detail", detail,
                "recipient", delivery ? recipient : me.surname + " " + me.given_name, "tel", me.tel,
                "address", delivery ? address : mSeed.property.get("self_pick_address").getAsString(),
                "block_name", me.block_name, "floor", me.floor, "flat", me.flat, "ori_total", calc.oriTotal,
                "coupon_code", calc.coupon, "amount", amount, "is_delivery", delivery ? 1 : 0, "status", PENDING,
                "is_active", 1, "created_at", stamp, "updated_at", stamp, "given_name", me.given_name,
                "surname", me.surname, "transaction_id", Integer.parseInt(payment.transactionId));
        mOrders.add(order);
        return ok(map("transaction_id", payment.transactionId, "verify", payment.verify));
    }

    private CartCalc calc(Seed.Member me, String couponCode) {
        CartCalc calc = new CartCalc();
        for (Map.Entry<Integer, Integer> line : cart(me).entrySet()) {
            Seed.Product product = product(line.getKey());
            int count = line.getValue();
            if (product.stock < count) {
                calc.shortItems.add(map("product_id", product.pid, "name", product.name, "count", count));
                continue;
            }
            double subTotal = money(product.sale_price * count);
            calc.items.add(map("product_id", product.pid, "name", product.name, "count", count,
                    "new_price", product.sale_price, "sub_total", subTotal, "can_deliver", product.can_deliver,
                    "url_m", product.image, "url_d", product.image));
            calc.orderable.put(product.pid, count);
            calc.oriTotal = money(calc.oriTotal + subTotal);
            calc.canDeliver &= product.can_deliver > 0;
        }
        if (couponCode != null && !couponCode.trim().isEmpty()) {
            Seed.Coupon coupon = null;
            for (Seed.Coupon candidate : mSeed.coupons) {
                if (candidate.code.equalsIgnoreCase(couponCode.trim())) {
                    coupon = candidate;
                }
            }
            if (coupon == null || calc.items.isEmpty()) {
                calc.couponRefused = true;
            } else {
                calc.coupon = coupon.code;
                calc.discount = money(Math.min(coupon.discount, calc.oriTotal));
            }
        }
        calc.total = money(calc.oriTotal - calc.discount);
        JsonObject property = mSeed.property;
        if (calc.total < property.get("min_to_deliver").getAsDouble()) {
            calc.deliverFee = property.get("deliver_fee").getAsDouble();
        }
        return calc;
    }

    private Reply getOrders(Seed.Member me) {
        List<Object> orders = new ArrayList<>();
        for (int i = mOrders.size() - 1; i >= 0; i--) {
            if (mOrders.get(i).member.equals(me.username)) {
                orders.add(mOrders.get(i).json);
            }
        }
        return ok(map("orders", orders));
    }

    private Reply getOrderById(JsonObject r, Seed.Member me) {
        Order order = order(intOr(r, "order_id", 0));
        if (order == null || !order.member.equals(me.username)) {
            return fail("Unknown order");
        }
        return ok(map("order", order.json));
    }

    private List<Object> products(String shop, Integer categoryId) {
        List<Object> products = new ArrayList<>();
        for (Seed.Product product : mSeed.products) {
            if (product.shop.equals(shop) && (categoryId == null || product.category_id == categoryId)) {
                products.add(productJson(product));
            }
        }
        return products;
    }

    private Map<String, Object> productJson(Seed.Product product) {
        String categoryName = null;
        for (Seed.Category category : mSeed.categories) {
            if (category.pid == product.category_id) {
                categoryName = category.name;
            }
        }
        return map("pid", product.pid, "category_id", product.category_id, "category_name", categoryName,
                "name", product.name, "description", product.description, "ori_price", product.ori_price,
                "sale_price", product.sale_price, "url_m", product.image, "url_d", product.image,
                "slider", slides(product.slider), "shop", product.shop, "can_deliver", product.can_deliver,
                "max_buy", product.max_buy, "is_new", product.is_new, "stock", product.stock);
    }

    private String shop(String name) {
        for (JsonObject shop : mSeed.shops) {
            if (shop.get("pid").getAsString().equalsIgnoreCase(String.valueOf(name))) {
                return shop.get("pid").getAsString();
            }
        }
        return null;
    }

    private Map<Integer, Integer> cart(Seed.Member me) {
        return mCarts.computeIfAbsent(me.username, key -> new LinkedHashMap<>());
    }

    // ---- gallery and notices ----

    private Reply getGalleryCategories(JsonObject r) {
        if (intOr(r, "property_id", 0) != propertyId()) {
            return fail("Unknown property");
        }
        List<Object> categories = new ArrayList<>();
        for (Seed.Gallery gallery : mSeed.galleries) {
            categories.add(map("pid", gallery.pid, "name", gallery.name, "cover_url_m", gallery.cover, "cover_url_d", gallery.cover));
        }
        return ok(map("gallery_categories", categories));
    }

    private Reply getGalleryById(JsonObject r) {
        if (intOr(r, "property_id", 0) != propertyId()) {
            return fail("Unknown property");
        }
        Integer categoryId = integer(r, "cat_id");
        for (Seed.Gallery gallery : mSeed.galleries) {
            if (categoryId != null && gallery.pid == categoryId) {
                List<Object> photos = new ArrayList<>();
                for (Seed.Photo photo : gallery.photos) {
                    photos.add(map("name", photo.name, "image_url_m", photo.image, "image_url_d", photo.image, "caption", photo.caption));
                }
                return ok(map("category", map("pid", gallery.pid, "name", gallery.name, "cover_url_m", gallery.cover,
                        "cover_url_d", gallery.cover, "photo", photos)));
            }
        }
        return fail("Unknown gallery");
    }

    private Reply getNoticesByUser() {
        List<Seed.Notice> notices = new ArrayList<>(mSeed.notices);
        notices.sort((a, b) -> pushTime(b).compareTo(pushTime(a)));
        List<Object> management = new ArrayList<>();
        List<Object> club = new ArrayList<>();
        for (Seed.Notice notice : notices) {
            ("MANAGEMENT".equals(notice.type) ? management : club).add(noticeJson(notice));
        }
        return ok(map("management_pushes", management, "club_pushes", club));
    }

    private Reply getNoticeById(JsonObject r) {
        Integer noticeId = integer(r, "notice_id");
        for (Seed.Notice notice : mSeed.notices) {
            if (noticeId != null && notice.pid == noticeId) {
                return ok(map("notice", noticeJson(notice)));
            }
        }
        return fail("Unknown notice");
    }

    private Map<String, Object> noticeJson(Seed.Notice notice) {
        return map("pid", notice.pid, "push_type", notice.type, "push_time", pushTime(notice), "content", notice.content,
                "detail", notice.detail, "file_url", notice.file_url);
    }

    private static String pushTime(Seed.Notice notice) {
        return today().minusDays(notice.days_ago).atTime(time(notice.time)).format(DATE_TIME);
    }

    // ---- look-ups ----

    private int propertyId() {
        return mSeed.property.get("property_id").getAsInt();
    }

    /** The push token that setPushToken stored for the member, for tests. */
    String pushToken(String username) {
        return member(username).push_token;
    }

    /** The first item that matches, or null. */
    private static <T> T first(List<T> items, Predicate<T> match) {
        for (T item : items) {
            if (match.test(item)) {
                return item;
            }
        }
        return null;
    }

    private Seed.Member member(String username) {
        return first(mSeed.members, member -> member.username.equals(username));
    }

    private static Map<String, Object> memberJson(Seed.Member m) {
        return map("username", m.username, "given_name", m.given_name, "surname", m.surname, "email", m.email,
                "tel", m.tel, "block_name", m.block_name, "floor", m.floor, "flat", m.flat,
                "delivery_address", m.delivery_address, "octopus_number", m.octopus_number,
                "can_viewreport", m.can_viewreport, "can_book", m.can_book, "can_purchase", m.can_purchase,
                "receive_push", m.receive_push, "receive_reminder", m.receive_reminder);
    }

    private Seed.Venue venue(int pid) {
        return first(mSeed.venues, venue -> venue.pid == pid);
    }

    private static Seed.Purpose purpose(Seed.Venue venue, int purposeId) {
        return first(venue.purposes, purpose -> purpose.purpose_id == purposeId);
    }

    private static Seed.Room room(Seed.Venue venue, int roomId) {
        return first(venue.rooms, room -> room.pid == roomId);
    }

    private static Seed.Slot slot(Seed.Venue venue, int slotId) {
        return first(venue.slots, slot -> slot.pid == slotId);
    }

    private Seed.Booking booking(int id) {
        return first(mSeed.bookings, booking -> booking.id == id);
    }

    private Seed.Course course(int pid) {
        return first(mSeed.courses, course -> course.pid == pid);
    }

    private Seed.Application application(int id) {
        return first(mSeed.applications, application -> application.id == id);
    }

    private Seed.Product product(Integer pid) {
        return first(mSeed.products, product -> pid != null && product.pid == pid);
    }

    private Order order(int id) {
        return first(mOrders, order -> order.id == id);
    }

    // ---- helpers ----

    static Reply ok(Object data) {
        return new Reply(true, new ArrayList<>(), data);
    }

    static Reply fail(String line) {
        return fail(Collections.singletonList(line));
    }

    static Reply fail(List<String> lines) {
        return new Reply(false, new ArrayList<>(lines), null);
    }

    /** An ordered JSON object from key/value pairs; null values are left out by Gson. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<Object> slides(List<String> paths) {
        List<Object> slides = new ArrayList<>();
        for (int i = 0; paths != null && i < paths.size(); i++) {
            slides.add(map("order", i + 1, "url_m", paths.get(i), "url_d", paths.get(i)));
        }
        return slides;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Integer integer(JsonObject o, String key) {
        try {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsInt();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int intOr(JsonObject o, String key, int fallback) {
        Integer value = integer(o, key);
        return value == null ? fallback : value;
    }

    private static Double number(JsonObject o, String key) {
        try {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsDouble();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private static LocalDate date(String text) {
        try {
            return text == null ? null : LocalDate.parse(text, DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalTime time(String text) {
        return LocalTime.parse(text, TIME);
    }

    static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(ZONE);
    }

    private static String stamp() {
        return now().format(DATE_TIME);
    }

    private static double money(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        mRandom.nextBytes(random);
        StringBuilder text = new StringBuilder();
        for (byte b : random) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
