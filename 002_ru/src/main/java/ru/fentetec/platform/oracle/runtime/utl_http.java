package ru.fentetec.platform.oracle.runtime;

import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.TableKey;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.oracle.runtime.proxy.ora_utl_http;

/**
 * Пакет для выполнения запросов по протоколу HTTP/1.1. Поддерживается авторизация WWW(401), прокси(407), https(ssl), куки, перенаправления
 */
public class utl_http extends Package {
    private static final long serialVersionUID = 1L;

    public utl_http() {
    }

    /*
     * Константы
     */
    ///Версия протокола HTTP 1.0
    public static final Varchar2 http_version_1_0 = new Varchar2("HTTP/1.0");
    ///Версия протокола HTTP 1.1
    public static final Varchar2 http_version_1_1 = new Varchar2("HTTP/1.1");
    /// Port для http подключения
    public static final Number default_http_port = new Number(80);
    /// Port для https подключения
    public static final Number default_https_port = new Number(443);
    /// Возвращаемый сервером код состояния сообщения. Продолжайте
    public static final Number http_continue = new Number(100);
    /// Возвращаемый сервером код состояния сообщения. Переключение протоколов
    public static final Number http_switching_protocols = new Number(101);
    /// Возвращаемый сервером код состояния сообщения. В порядке
    public static final Number http_ok = new Number(200);
    /// Возвращаемый сервером код состояния сообщения. Создано
    public static final Number http_created = new Number(201);
    /// Возвращаемый сервером код состояния сообщения. Принято
    public static final Number http_accepted = new Number(202);
    /// Возвращаемый сервером код состояния сообщения. Недостоверная информация
    public static final Number http_non_authoritative_info = new Number(203);
    /// Возвращаемый сервером код состояния сообщения. Нет содержимого
    public static final Number http_no_content = new Number(204);
    /// Возвращаемый сервером код состояния сообщения. Сбросить содержимое
    public static final Number http_reset_content = new Number(205);
    /// Возвращаемый сервером код состояния сообщения. Частичное содержание
    public static final Number http_partial_content = new Number(206);
    /// Возвращаемый сервером код состояния сообщения. Множество вариантов выбора
    public static final Number http_multiple_choices = new Number(300);
    /// Возвращаемый сервером код состояния сообщения. Переместили навсегда
    public static final Number http_moved_permanently = new Number(301);
    /// Возвращаемый сервером код состояния сообщения. Найдено
    public static final Number http_found = new Number(302);
    /// Возвращаемый сервером код состояния сообщения. Посмотреть другие
    public static final Number http_see_other = new Number(303);
    /// Возвращаемый сервером код состояния сообщения. Не изменялось
    public static final Number http_not_modified = new Number(304);
    /// Возвращаемый сервером код состояния сообщения. Используйте прокси
    public static final Number http_use_proxy = new Number(305);
    /// Возвращаемый сервером код состояния сообщения. Временное перенаправление
    public static final Number http_temporary_redirect = new Number(307);
    /// Возвращаемый сервером код состояния сообщения. Плохой запрос
    public static final Number http_bad_request = new Number(400);
    /// Возвращаемый сервером код состояния сообщения. Не авторизовавшись
    public static final Number http_unauthorized = new Number(401);
    /// Возвращаемый сервером код состояния сообщения. Платежная необходимость
    public static final Number http_payment_required = new Number(402);
    /// Возвращаемый сервером код состояния сообщения. Запрещено
    public static final Number http_forbidden = new Number(403);
    /// Возвращаемый сервером код состояния сообщения. Не найден
    public static final Number http_not_found = new Number(404);
    /// Возвращаемый сервером код состояния сообщения. Недопустимый
    public static final Number http_not_acceptable = new Number(406);
    /// Возвращаемый сервером код состояния сообщения. Проверка подлинности прокси требуется
    public static final Number http_proxy_auth_required = new Number(407);
    /// Возвращаемый сервером код состояния сообщения. Время запроса вышло
    public static final Number http_request_time_out = new Number(408);
    /// Возвращаемый сервером код состояния сообщения. Конфликт
    public static final Number http_conflict = new Number(409);
    /// Возвращаемый сервером код состояния сообщения. Прочь
    public static final Number http_gone = new Number(410);
    /// Возвращаемый сервером код состояния сообщения. Требуемая длина
    public static final Number http_length_required = new Number(411);
    /// Возвращаемый сервером код состояния сообщения. Предварительное условие не выполнено
    public static final Number http_precondition_failed = new Number(412);
    /// Возвращаемый сервером код состояния сообщения. Запрос объекта слишком большой
    public static final Number http_request_entity_too_large = new Number(413);
    /// Возвращаемый сервером код состояния сообщения. Запрос uri слишком большой
    public static final Number http_request_uri_too_large = new Number(414);
    /// Возвращаемый сервером код состояния сообщения. Неподдерживаемый носитель информации
    public static final Number http_unsupported_media_type = new Number(415);
    /// Возвращаемый сервером код состояния сообщения. Диапазон запрашивается, не удовлетворительный
    public static final Number http_req_range_not_satisfiable = new Number(416);
    /// Возвращаемый сервером код состояния сообщения. Ожидание не выполнено
    public static final Number http_expectation_failed = new Number(417);
    /// Возвращаемый сервером код состояния сообщения. Не реализовано
    public static final Number http_not_implemented = new Number(501);
    /// Возвращаемый сервером код состояния сообщения. Плохой шлюз
    public static final Number http_bad_gateway = new Number(502);
    /// Возвращаемый сервером код состояния сообщения. Обслуживание временно недоступно
    public static final Number http_service_unavailable = new Number(503);
    /// Возвращаемый сервером код состояния сообщения. Время шлюза вышло
    public static final Number http_gateway_time_out = new Number(504);
    /// Возвращаемый сервером код состояния сообщения. Версия Http не поддержана
    public static final Number http_version_not_supported = new Number(505);

    /*
     * exception
     */

    /// The end of response body is reached
    public static class end_of_body extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public end_of_body() {
            super("end_of_body", -29266, "The end of response body is reached");
        }
    }

    /// The UTL_HTTP pkg initialization failed
    public static class init_failed extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public init_failed() {
            super("init_failed", -29272, "The UTL_HTTP pkg initialization failed");
        }
    }

    /// The HTTP request failed
    public static class request_failed extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public request_failed() {
            super("request_failed", -29273, "The HTTP request failed");
        }
    }

    /// A bad argument was passed to an API
    public static class bad_argument extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public bad_argument() {
            super("bad_argument", -29261, "A bad argument was passed to an API");
        }
    }

    /// The URL is bad
    public static class bad_url extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public bad_url() {
            super("bad_url", -29262, "The URL is bad");
        }
    }

    /// A HTTP protocol error occurred
    public static class protocol_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public protocol_error() {
            super("protocol_error", -29263, "A HTTP protocol error occurred");
        }
    }

    /// The scheme of the URL is unknown
    public static class unknown_scheme extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public unknown_scheme() {
            super("unknown_scheme", -29264, "The scheme of the URL is unknown");
        }
    }

    /// The HTTP header is not found
    public static class header_not_found extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public header_not_found() {
            super("header_not_found", -29265, "The HTTP header is not found");
        }
    }

    /// The API call is illegal at this stage
    public static class illegal_call extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public illegal_call() {
            super("illegal_call", -29267, "The API call is illegal at this stage");
        }
    }

    /// A 4xx response code is returned
    public static class http_client_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public http_client_error() {
            super("http_client_error", -29268, "A 4xx response code is returned");
        }
    }

    /// A 5xx response code is returned
    public static class http_server_error extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public http_server_error() {
            super("http_server_error", -29269, "A 5xx response code is returned");
        }
    }

    /// Too many open requests or responses
    public static class too_many_requests extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public too_many_requests() {
            super("too_many_requests", -29270, "Too many open requests or responses");
        }
    }

    /// A partial multi-byte character found
    public static class partial_multibyte_char extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public partial_multibyte_char() {
            super("partial_multibyte_char", -29275, "A partial multi-byte character found");
        }
    }

    /// Transfer time-out occurred
    public static class transfer_timeout extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public transfer_timeout() {
            super("transfer_timeout", -29276, "Transfer time-out occurred");
        }
    }

    /// Network access denied
    public static class network_access_denied extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        public network_access_denied() {
            super("network_access_denied", -24247, "Network access denied");
        }

    }

    /*
     * record_tab
     */
    public static final class connection_table extends IndexByTable<Number, connection> {
        private static final long serialVersionUID = 1L;

        /**
         * The key type is Number and new values are connection records.
         */
        public connection_table() {
            super(new IndexByTable.TableTraits<Number, connection>(Null.toNumber(), connection.class));
        }

        @Override
        public connection_table copy() {
            connection_table c_t = new connection_table();
            c_t.assign(this);
            return c_t;
        }

        @Override
        protected connection createValue() {
            return new connection();
        }

        @Override
        public connection get(Number i, boolean create) {
            if (this.exists(i).getValue()) {
                return super.get(i, false);
            } else {
                if (create) {
                    return this.set(i, (connection) null);
                } else {
                    return null;
                }
            }
        }
    }

    public static final class cookie_table extends IndexByTable<Number, cookie> {
        private static final long serialVersionUID = 1L;

        /**
         * The key type is Number and new values are cookie records.
         */
        public cookie_table() {
            super(new IndexByTable.TableTraits<Number, cookie>(Null.toNumber(), cookie.class));
        }

        @Override
        public cookie_table copy() {
            cookie_table c_t = new cookie_table();
            c_t.assign(this);
            return c_t;
        }

        @Override
        protected cookie createValue() {
            return new cookie();
        }

        @Override
        public cookie get(Number i, boolean create) {
            if (this.exists(i).getValue()) {
                return super.get(i, false);
            } else {
                if (create) {
                    return this.set(i, (cookie) null);
                } else {
                    return null;
                }
            }
        }
    }

    /*
     * Record
     */
    public static final class req {
        /// URL request
        public Varchar2 URL = new Varchar2();
        /// Http метод (GET, POST)
        public Varchar2 METHOD = new Varchar2();
        /// режим протокола HTTP ("HTTP/1.0" или "HTTP/1.1")
        public Varchar2 HTTP_VERSION = new Varchar2();
        /**
         * Handle passed back to the proxy to identify this request; copied by assign like the
         * other fields.
         */
        public Number PRIVATE_HNDL = new Number();

        public final void assign(req other) {
            URL.assign(other.URL);
            METHOD.assign(other.METHOD);
            HTTP_VERSION.assign(other.HTTP_VERSION);
            PRIVATE_HNDL.assign(other.PRIVATE_HNDL);
        }
    }

    public static final class resp {
        public Number STATUS_CODE = new Number();
        public Varchar2 REASON_PHRASE = new Varchar2();
        public Varchar2 HTTP_VERSION = new Varchar2();
        /**
         * Handle passed back to the proxy to identify this response; copied by assign like the
         * other fields.
         */
        public Number PRIVATE_HNDL = new Number();

        public final void assign(resp other) {
            STATUS_CODE.assign(other.STATUS_CODE);
            REASON_PHRASE.assign(other.REASON_PHRASE);
            HTTP_VERSION.assign(other.HTTP_VERSION);
            PRIVATE_HNDL.assign(other.PRIVATE_HNDL);
        }
    }

    public static final class connection implements
            Clonable<connection> {

        public Varchar2 HOST;// The host name
        public Number PORT;// The port over which the connection is made
        public Varchar2 PROXY_HOST;// The proxy server host name
        public Number PROXY_PORT;// The proxy server port
        public Boolean SSL;// The connection is secure

        public connection() {
            HOST = new Varchar2();
            PORT = new Number();
            PROXY_HOST = new Varchar2();
            PROXY_PORT = new Number();
            SSL = new Boolean();
        }

        public connection(connection other) {
            this();
            if (other != null) {
                this.assign(other);
            }
        }

        public final void assign(connection other) {
            this.HOST.assign(other.HOST);
            this.PORT.assign(other.PORT);
            this.PROXY_HOST.assign(other.PROXY_HOST);
            this.PROXY_PORT.assign(other.PROXY_PORT);
            this.SSL.assign(other.SSL);
        }

        @Override
        public connection copy() {
            return new connection(this);
        }

    }

    public static final class cookie implements Clonable<cookie> {
        /// Cookie name
        public Varchar2 NAME;
        /// Value of cookie
        public Varchar2 VALUE;
        /// domain name that this cookie is associated with
        public Varchar2 DOMAIN;
        /// Expiration date of cookie
        public Date EXPIRE;
        /// Path name that this cookie is associated with
        public Varchar2 PATH;
        /// Specifies whether cookie is secure
        public Boolean SECURE;
        /// Specifies the Version  of cookie.
        public Number VERSION;
        /// Comment for this cookie
        public Varchar2 COMMENT;

        public cookie() {
            NAME = new Varchar2();
            VALUE = new Varchar2();
            DOMAIN = new Varchar2();
            EXPIRE = new Date();
            PATH = new Varchar2();
            SECURE = new Boolean();
            VERSION = new Number();
            COMMENT = new Varchar2();
        }

        public cookie(cookie other) {
            this();
            if (other != null) {
                this.assign(other);
            }
        }

        public final void assign(cookie other) {
            this.NAME.assign(other.NAME);
            this.VALUE.assign(other.VALUE);
            this.DOMAIN.assign(other.DOMAIN);
            this.EXPIRE.assign(other.EXPIRE);
            this.PATH.assign(other.PATH);
            this.SECURE.assign(other.SECURE);
            this.VERSION.assign(other.VERSION);
            this.COMMENT.assign(other.COMMENT);
        }

        @Override
        public cookie copy() {
            return new cookie(this);
        }

    }

    /*
     * Function
     */

    /**
     * Инициализация файла запроса
     *
     * @param url                     URL of resource that will be used for HTTP request
     * @param method                  Http метод (GET, POST). Значение по умолчанию — GET
     * @param http_version            режим протокола HTTP ("HTTP/1.0" или "HTTP/1.1"). Значение по умолчанию — NULL
     * @param request_context         Use this context for the resulting request
     * @return Http запрос req
     */
    public static req begin_request(Varchar2 url) {
        return utl_http.begin_request(url, null, null, null);
    }

    public static req begin_request(Varchar2 url, Varchar2 method) {
        return utl_http.begin_request(url, method, null, null);
    }

    public static req begin_request(Varchar2 url, Varchar2 method, Varchar2 http_version) {
        return utl_http.begin_request(url, method, http_version, null);
    }

    /**
     * A null method is replaced with GET here, before delegation; http_version and request_context
     * are passed through unchanged, so null reaches the proxy for them.
     */
    public static req begin_request(Varchar2 url, Varchar2 _method, Varchar2 http_version, Number request_context) {
        Varchar2 method = _method != null ? _method : new Varchar2("GET");
        return ora_utl_http.begin_request(url, method, http_version, request_context);
    }

    /**
     * Необходимо для завершения передачи данных запроса и получения ответа.
     *
     * @param r A request will be used to wait for its response
     * @return Var Http response resp
     */
    public static resp get_response(req r) {
        return utl_http.get_response(r, null);
    }

    public static resp get_response(req r, Boolean _return_info_response) {
        // A null flag becomes FALSE here, so the proxy never receives a null return_info_response
        // from this wrapper.
        Boolean return_info_response = (_return_info_response != null) ? _return_info_response : Boolean.FALSE;
        return ora_utl_http.get_response(r, return_info_response);
    }

    /**
     * Функция сбора данных по http запросу
     *
     * @param r   Http response which will be used for reading
     * @param data Буфер для прочитанных двоичных данных
     */
    public static void read_raw(resp r, Raw data) {
        // A null length is passed to the proxy.
        utl_http.read_raw(r, data, null);
    }

    public static void read_raw(resp r, Raw data, Number len) {
        ora_utl_http.read_raw(r, data, len);
    }

    /**
     * Функция закрывает Http response
     *
     * @param r response which will be closed
     */
    public static void end_response(resp r) {
        ora_utl_http.end_response(r);
    }

    /**
     * функция установки заголовков
     *
     * @param r     Http request that the header should be set with
     * @param name  значение аттрибута заголовка, например «field1», «field2»
     * @param value значение аттрибута поля заголовка, например: «Mozilla/4.0», «www.oracle.com»
     */
    public static void set_header(req r, Varchar2 name, Varchar2 value) {
        ora_utl_http.set_header(r, name, value);
    }

    public static void set_header(req r, Varchar2 name) {
        // A null value is forwarded as the header value.
        set_header(r, name, null);
    }

    /**
     * функция записи текстовых данных для получателя. Без данных устанавливается кодировка тела запроса UTF-8.
     *
     * @param r    Http request that the text data will be written for
     * @param data Текст, который должен быть записан данные
     */
    public static void write_text(req r, Varchar2 data) {
        ora_utl_http.write_text(r, data);
    }

    /**
     * Without data this overload writes nothing; it only sets the request body charset to UTF-8.
     */
    public static void write_text(req r) {
        ora_utl_http.set_body_charset(r, new Varchar2("UTF-8"));
    }

    /**
     * функция чтения текстовых данных, в данном случае, текстовые данные — это то же самое, что и символьные данные, которые считаются длиной Текста
     *
     * @param r    Http response which will be used for reading
     * @param data Текст, который должен быть прочитан данные
     * @param len  Длина текстовые данные, которые надо прочитать
     */
    public static void read_text(resp r, Varchar2 data, Number len) {
        ora_utl_http.read_text(r, data, len);
    }

    /**
     * A null length is passed to the proxy.
     */
    public static void read_text(resp r, Varchar2 data) {
        read_text(r, data, null);
    }

    /**
     * Функция устанавливает параметры прокси
     *
     * @param proxy            URL of proxy сервера, например: http://www-proxy.example.
     * @param no_proxy_domains список разделенных проекций, домены, где не будет прокси-сервера, например:"site1.example, host1.site2.example". Значение по умолчанию — NULL
     */
    public static void set_proxy(Varchar2 proxy, Varchar2 no_proxy_domains) {
        ora_utl_http.set_proxy(proxy, no_proxy_domains);
    }

    /**
     * A null no_proxy_domains list is passed.
     */
    public static void set_proxy(Varchar2 proxy) {
        set_proxy(proxy, null);
    }

    /**
     * Функция получает параметры прокси
     *
     * @param proxy            URL of proxy сервера, например: http://www-proxy.example.
     * @param no_proxy_domains список разделенных проекций, домены, где не будет прокси-сервера, например:"site1.example, host1.site2.example", если таковые будут.
     */
    public static void get_proxy(Varchar2 proxy, Varchar2 no_proxy_domains) {
        ora_utl_http.get_proxy(proxy, no_proxy_domains);
    }

    /**
     * Функция разрешает или запрещает поддержку куки.
     *
     * @param enable       TRUE, если куки поддерживаются, или FALSE, если не поддерживаются.
     * @param max_cookies  Max number of cookies in all cookie repository. Default value is 300.
     * @param max_cookies_per_site Max number of cookies for each web site. Default value is 20.
     */
    public static void set_cookie_support(Boolean enable, Number max_cookies, Number max_cookies_per_site) {
        ora_utl_http.set_cookie_support(enable, max_cookies, max_cookies_per_site);
    }

    /**
     * When only the total limit is given, the per-site limit defaults to 20.
     */
    public static void set_cookie_support(Boolean enable, Number max_cookies) {
        ora_utl_http.set_cookie_support(enable, max_cookies, new Number(20));
    }

    /**
     * When neither limit is given, defaults are 300 cookies in total and 20 per site.
     */
    public static void set_cookie_support(Boolean enable) {
        ora_utl_http.set_cookie_support(enable, new Number(300), new Number(20));
    }

    /**
     * Функция предназначена для получения текущего значения установки поддержки куки.
     *
     * @param enable       Индикатор поддержки куки
     * @param max_cookies  Максимальное количество файлов cookie во всем хранилище файлов cookie.
     * @param max_cookies_per_site Макс. количество файлов cookie для каждого сайта.
     */
    public static void get_cookie_support(Boolean enable, Number max_cookies, Number max_cookies_per_site) {
        ora_utl_http.get_cookie_support(enable, max_cookies, max_cookies_per_site);
    }

    /**
     * Функция устанавливает счетчик перенаправлений в процессе http запроса
     *
     * @param max_redirects Number of redirects that will be allowed. Значение по умолчанию равно 3.
     */
    public static void set_follow_redirect(Number max_redirects) {
        ora_utl_http.set_follow_redirect(max_redirects);
    }

    /**
     * Without an argument redirects are limited to 3.
     */
    public static void set_follow_redirect() {
        ora_utl_http.set_follow_redirect(new Number(3));
    }

    /**
     * Функция получает счетчик перенаправлений в процессе http запроса
     *
     * @param max_redirects Число перенаправлений, которые будут разрешены.
     */
    public static void get_follow_redirect(Number max_redirects) {
        ora_utl_http.get_follow_redirect(max_redirects);
    }

    /**
     * Функция устанавливает кодировку набора символов данных тела запроса
     *
     * @param charset Интернет-имя IANA набора символов.Значение по умолчанию — NULL.
     */
    public static void set_body_charset(Varchar2 charset) {
        ora_utl_http.set_body_charset(charset);
    }

    /**
     * A null charset is passed to the proxy.
     */
    public static void set_body_charset() {
        ora_utl_http.set_body_charset(null);
    }

    /**
     * Функция получает кодировку набора символов текущих данных тела
     *
     * @param charset Интернет-имя IANA набора символов.
     */
    public static void get_body_charset(Varchar2 charset) {
        ora_utl_http.get_body_charset(charset);
    }

    public static Varchar2 get_body_charset() {
        return ora_utl_http.get_body_charset();
    }

    /**
     * Функция включает или отключает поддержку постоянного подключения.
     *
     * @param enable    TRUE означает включение, а FALSE отключение, если поддерживается постоянное подключение.
     * @param max_conns Макс. количество постоянных соединений, открытых в любое время. Значение по умолчанию — 0.
     */
    public static void set_persistent_conn_support(Boolean enable, Number max_conns) {
        ora_utl_http.set_persistent_conn_support(enable, max_conns);
    }

    /**
     * Without a limit max_conns is 0.
     */
    public static void set_persistent_conn_support(Boolean enable) {
        ora_utl_http.set_persistent_conn_support(enable, new Number(0));
    }

    /**
     * Функция получает текущий статус поддержки постоянного соединения.
     *
     * @param enable    TRUE означает ВКЛ, FALSE означает ВЫКЛ, или NULL, если не включено.
     * @param max_conns Текущий установленный максимум открытых постоянных соединений
     */
    public static void get_persistent_conn_support(Boolean enable, Number max_conns) {
        ora_utl_http.get_persistent_conn_support(enable, max_conns);
    }

    /**
     * Функция используется для проверки, будет ли это создано исключение после получения кода состояния HTTP возврата, который указывает, что произошла ошибка в течение
     * http_client_error.
     *
     * @param enable TRUE означает, что будет выдана ошибка, если код состояния ответа равно 4xx.FALSE означает, что в случае ошибки не будет возбуждено исключение
     */
    public static void set_response_error_check(Boolean enable) {
        ora_utl_http.set_response_error_check(enable);
    }

    /**
     * The no-argument form turns error checking off rather than on.
     */
    public static void set_response_error_check() {
        ora_utl_http.set_response_error_check(Boolean.FALSE);
    }

    /**
     * Функция используется для получения установочной информации проверки ответа об ошибке
     *
     * @param enable TRUE означает, что проверка ответа об ошибке была включена,
     *               FALSE означает, что проверка ответа об ошибке не была включена.
     */
    public static void get_response_error_check(Boolean enable) {
        ora_utl_http.get_response_error_check(enable);
    }

    /**
     * Функция используется для включения UTL_HTTP, что сообщение об ошибке содержит
     * назначения Http код возврата состояния
     *
     * @param enable TRUE означает, что сообщение об ошибке будет содержать
     *               Http код состояния возврата
     *               FALSE означает, что сообщение об ошибке не будет содержать Http код состояния возврата
     */
    public static void set_detailed_excp_support(Boolean enable) {
        ora_utl_http.set_detailed_excp_support(enable);
    }

    /**
     * The no-argument form turns detailed exceptions off.
     */
    public static void set_detailed_excp_support() {
        ora_utl_http.set_detailed_excp_support(Boolean.FALSE);
    }

    /**
     * Функция используется для получения настройки детального исключения
     *
     * @param enable TRUE если детальное исключение разрешено
     *               FALSE если детальное исключение не  разрешено
     */
    public static void get_detailed_excp_support(Boolean enable) {
        ora_utl_http.get_detailed_excp_support(enable);
    }

    /**
     * Функция устанавливает путь и пароль кошелька для использования для аутентификации сервера и прокси аутентификации
     *
     * @param path     Путь у кошелька
     * @param password Пароль кошелька
     */
    public static void set_wallet(Varchar2 path, Varchar2 password) {
        ora_utl_http.set_wallet(path, password);
    }

    /**
     * No wallet password is passed.
     */
    public static void set_wallet(Varchar2 path) {
        ora_utl_http.set_wallet(path, null);
    }

    /**
     * Функция устаналивает таймаут для https.
     *
     * @param timeout Таймаут для HTTP(S). Значение по умолчанию равно 60.
     */
    public static void set_transfer_timeout(Number timeout) {
        ora_utl_http.set_transfer_timeout(timeout);
    }

    /**
     * Without an argument the timeout is 60.
     */
    public static void set_transfer_timeout() {
        ora_utl_http.set_transfer_timeout(new Number(60));
    }

    /**
     * Функция возвращает значение тайм-аута, которое используется для HTTP(S)
     *
     * @param timeout Значение таймаута, которое используется для HTTP(S)
     */
    public static void get_transfer_timeout(Number timeout) {
        ora_utl_http.get_transfer_timeout(timeout);
    }

    /**
     * Функция создает Http запрос контекста и возвращает его индекс.
     *
     * @param wallet_path     путь кошелька используемого в запросе, что создается это Http запрос контекста
     * @param wallet_password  пароль кошелька используемого в запросе, что создается это Http запрос контекста
     * @param enable_cookies   разрешено в запросе, создаваемый это Http запрос контекста
     * @param max_cookies      максимум кук в запросе, создаваемый это Http запрос контекста
     * @param max_cookies_per_site     максимум куков на сайт в запросе, создаваемый это Http запрос контекста
     * @return Индекс Http запроса контекста
     */
    public static Number create_request_context(Varchar2 wallet_path, Varchar2 wallet_password, Boolean enable_cookies, Number max_cookies, Number max_cookies_per_site) {
        return ora_utl_http.create_request_context(wallet_path, wallet_password, enable_cookies, max_cookies, max_cookies_per_site);
    }

    /**
     * The per-site cookie limit defaults to 20 when omitted.
     */
    public static Number create_request_context(Varchar2 wallet_path, Varchar2 wallet_password, Boolean enable_cookies, Number max_cookies) {
        return ora_utl_http.create_request_context(wallet_path, wallet_password, enable_cookies, max_cookies, new Number(20));
    }

    public static Number create_request_context(Varchar2 wallet_path, Varchar2 wallet_password, Boolean enable_cookies) {
        return ora_utl_http.create_request_context(wallet_path, wallet_password, enable_cookies, new Number(300), new Number(20));
    }

    /**
     * Cookies are enabled by default, with 300 total and 20 per site.
     */
    public static Number create_request_context(Varchar2 wallet_path, Varchar2 wallet_password) {
        return ora_utl_http.create_request_context(wallet_path, wallet_password, Boolean.TRUE, new Number(300), new Number(20));
    }

    /**
     * No wallet password is passed; cookies are enabled with 300 total and 20 per site.
     */
    public static Number create_request_context(Varchar2 wallet_path) {
        return ora_utl_http.create_request_context(wallet_path, null, Boolean.TRUE, new Number(300), new Number(20));
    }

    /**
     * No wallet is used; cookies are enabled with 300 total and 20 per site.
     */
    public static Number create_request_context() {
        return ora_utl_http.create_request_context(null, null, Boolean.TRUE, new Number(300), new Number(20));
    }

    /**
     * Функция уничтожает контекст Http запроса.
     *
     * @param request_context Http запроса созданный с предыдущим вызовом create_request_context() для уничтожения.
     */
    public static void destroy_request_context(Number request_context) {
        ora_utl_http.destroy_request_context(request_context);
    }

    /**
     * функция установки свойства запроса как пары имя/значение
     *
     * @param r     Http request that the header should be set with
     * @param name  Имя свойства
     * @param value Значение свойства. По умолчанию NULL.
     */
    public static void set_property(req r, Varchar2 name, Varchar2 value) {
        ora_utl_http.set_property(r, name, value);
    }

    /**
     * A null property value is passed.
     */
    public static void set_property(req r, Varchar2 name) {
        ora_utl_http.set_property(r, name, null);
    }

    /**
     * Функция для расширения для аутентификации
     *
     * @param r        Http запрос, для которого устанавливаются имя пользователя/пароль аутентификации
     * @param username Имя пользователя для аутентификации
     * @param password Аутентификация пароля
     * @param scheme   Типом проверки подлинности http ("Basic"/"Digest"). По умолчанию значение равно "Basic"
     * @param for_proxy TRUE означает, что имя пользователя/пароль для аутентификации прокси установлена, когда она запрашивается. FALSE означает, что она предназначена для www аутентификации.
     */
    public static void set_authentication(req r, Varchar2 username, Varchar2 password, Varchar2 scheme, Boolean for_proxy) {
        ora_utl_http.set_authentication(r, username, password, scheme, for_proxy);
    }

    /**
     * Authentication is for the web server, not the proxy, unless for_proxy is given.
     */
    public static void set_authentication(req r, Varchar2 username, Varchar2 password, Varchar2 scheme) {
        ora_utl_http.set_authentication(r, username, password, scheme, Boolean.FALSE);
    }

    /**
     * Scheme defaults to Basic and for_proxy to FALSE.
     */
    public static void set_authentication(req r, Varchar2 username, Varchar2 password) {
        ora_utl_http.set_authentication(r, username, password, new Varchar2("Basic"), Boolean.FALSE);
    }

    /**
     * A null password is passed, with scheme Basic and for_proxy FALSE.
     */
    public static void set_authentication(req r, Varchar2 username) {
        ora_utl_http.set_authentication(r, username, null, new Varchar2("Basic"), Boolean.FALSE);
    }

    /**
     * Функция устанавливает имя пользователя и пароль на хранение, с помощью кошелька для аутентификации для данной Http аутентификации Http схемы запроса
     *
     * @param r        Http запрос, где имя пользователя/пароль, установленные кошельком
     * @param alias    Связанное значение с именем пользователя/пароль в кошельке
     * @param scheme   Типом проверки подлинности http ("Basic"/"Digest"). По умолчанию значение равно "Basic"
     * @param for_proxy TRUE означает, что имя пользователя/пароль для аутентификации прокси установлена, когда она запрашивается. FALSE означает, что она предназначена для www аутентификации.
     */
    public static void set_authentication_from_wallet(req r, Varchar2 alias, Varchar2 scheme, Boolean for_proxy) {
        ora_utl_http.set_authentication_from_wallet(r, alias, scheme, for_proxy);
    }

    /**
     * for_proxy defaults to FALSE.
     */
    public static void set_authentication_from_wallet(req r, Varchar2 alias, Varchar2 scheme) {
        ora_utl_http.set_authentication_from_wallet(r, alias, scheme, Boolean.FALSE);
    }

    /**
     * Scheme defaults to Basic and for_proxy to FALSE.
     */
    public static void set_authentication_from_wallet(req r, Varchar2 alias) {
        ora_utl_http.set_authentication_from_wallet(r, alias, new Varchar2("Basic"), Boolean.FALSE);
    }

    /**
     * Функция устанавливает настройку поддержки куки для данного http запроса.
     *
     * @param r      Http запроса, куки запросы и ответы такого запроса, что будет сохранены в один репозиторий
     * @param enable TRUE, если куки поддерживаются, или FALSE, если не поддерживаются. Значение по умолчанию — TRUE.
     */
    public static void set_cookie_support(req r, Boolean enable) {
        ora_utl_http.set_cookie_support(r, enable);
    }

    /**
     * Without a flag cookie support for this request is turned on.
     */
    public static void set_cookie_support(req r) {
        ora_utl_http.set_cookie_support(r, Boolean.TRUE);
    }

    /**
     * функция для настройки автоматически следовать максимальным redirects для данного Http запроса
     *
     * @param r Http запроса, при условии, что response.Status_code = 3XY от Http запроса
     * @param max_redirects максимальную допустимое количество redirections
     */
    public static void set_follow_redirect(req r, Number max_redirects) {
        ora_utl_http.set_follow_redirect(r, max_redirects);
    }

    /**
     * Without an argument this request follows at most 3 redirects.
     */
    public static void set_follow_redirect(req r) {
        ora_utl_http.set_follow_redirect(r, new Number(3));
    }

    /**
     * Функция устанавливает кодировку набора символов данных тела запроса
     *
     * @param r a Http запроса, для которого набор символов должен быть установлен
     * @param charset     Интернет-имя IANA набора символов.Значение по умолчанию — NULL.
     */
    public static void set_body_charset(req r, Varchar2 charset) {
        ora_utl_http.set_body_charset(r, charset);
    }

    /**
     * A null charset is passed to the proxy.
     */
    public static void set_body_charset(req r) {
        ora_utl_http.set_body_charset(r, null);
    }

    /**
     * Функция включает или отключает поддержку постоянного подключения.
     *
     * @param r a request for which the persistent connection flag should be set
     * @param enable   TRUE означает включение, а FALSE отключение, если поддерживается постоянное подключение. Значение по умолчанию — FALSE.
     */
    public static void set_persistent_conn_support(req r, Boolean enable) {
        ora_utl_http.set_persistent_conn_support(r, enable);
    }

    /**
     * Without a flag persistent connections are turned off for this request.
     */
    public static void set_persistent_conn_support(req r) {
        ora_utl_http.set_persistent_conn_support(r, Boolean.FALSE);
    }

    /**
     * Функция устанавливает время таймаута для указанного HTTP(S) запроса
     *
     * @param r a Http request this transfer timeout should be set with
     * @param timeout    Значение таймаута для указанной передачи HTTP(S). Значение по умолчанию равно 60.
     */
    public static void set_transfer_timeout(req r, Number timeout) {
        ora_utl_http.set_transfer_timeout(r, timeout);
    }

    /**
     * Without an argument this request's timeout is 60.
     */
    public static void set_transfer_timeout(req r) {
        ora_utl_http.set_transfer_timeout(r, new Number(60));
    }

    /**
     * функция текстовых данных записи, которая завершается в возврат каретки и перевод строки символов, то есть "\r\n"
     *
     * @param r    Http request that the line should be written for
     * @param data Строка, которая должна быть записана
     */
    public static void write_line(req r, Varchar2 data) {
        ora_utl_http.write_line(r, data);
    }

    public static void write_line(req r) {
        // This overload passes empty line data, so the request body receives only the line
        // terminator, an empty line.
        ora_utl_http.write_line(r, new Varchar2());
    }

    /**
     * функция записи двоичные данные для получателя
     *
     * @param r    http запрос, для которого данные должны быть записаны
     * @param data двоичные данные, которые должны быть записаны
     */
    public static void write_raw(req r, Raw data) {
        ora_utl_http.write_raw(r, data);
    }

    /**
     * Функция закрывает Http запрос
     *
     * @param r Http запрос, который будет завершен
     */
    public static void end_request(req r) {
        ora_utl_http.end_request(r);
    }

    /**
     * функция получает количество имеющихся заголовков
     *
     * @param r response for which the headers count should be retrieved
     * @return Число заголовков в Http response
     */
    public static Number get_header_count(resp r) {
        return ora_utl_http.get_header_count(r);
    }

    /**
     * функция получает значение n-го заголовка
     *
     * @param r     Http response for which the header should be retrieved
     * @param n     Индекс заголовка
     * @param name  Имя заголовка
     * @param value Значение заголовка
     */
    public static void get_header(resp r, Number n, Varchar2 name, Varchar2 value) {
        ora_utl_http.get_header(r, n, name, value);
    }

    /**
     * функция получает значение заголовка nth с указанным именем Http response
     *
     * @param r     Http response for which the header should be retrieved
     * @param name  Имя заголовка
     * @param value Значение заголовка
     * @param n     Индекс заголовка. Значение по умолчанию равно 1.
     */
    public static void get_header_by_name(resp r, Varchar2 name, Varchar2 value, Number n) {
        ora_utl_http.get_header_by_name(r, name, value, n);
    }

    /**
     * Without an index the first header with that name is read; headers are numbered from 1.
     */
    public static void get_header_by_name(resp r, Varchar2 name, Varchar2 value) {
        ora_utl_http.get_header_by_name(r, name, value, new Number(1));
    }

    /**
     * Функция получает аутентификации WWW или прокси аутентификации для http ответа
     *
     * @param r     Http response запрос для аутентификации для
     * @param scheme Схема аутентификации http запроса ("Basic"/"Digest")
     * @param realm  Область запроса аутентификации
     * @param for_proxy TRUE означает, что запрос имени пользователя/пароля для аутентификации прокси.FALSE означает, что для www аутентификации.
     */
    public static void get_authentication(resp r, Varchar2 scheme, Varchar2 realm, Boolean for_proxy) {
        ora_utl_http.get_authentication(r, scheme, realm, for_proxy);
    }

    /**
     * for_proxy defaults to FALSE, so server authentication is read.
     */
    public static void get_authentication(resp r, Varchar2 scheme, Varchar2 realm) {
        ora_utl_http.get_authentication(r, scheme, realm, Boolean.FALSE);
    }

    /**
     * Функция устанавливает кодировку набора символов данных тела ответа
     *
     * @param r a Http response для которого задан набор символов
     * @param charset     Интернет-имя IANA набора символов.Значение по умолчанию — NULL.
     */
    public static void set_body_charset(resp r, Varchar2 charset) {
        ora_utl_http.set_body_charset(r, charset);
    }

    /**
     * A null charset is passed to the proxy.
     */
    public static void set_body_charset(resp r) {
        ora_utl_http.set_body_charset(r, null);
    }

    /**
     * функция текстовых данных чтения, который завершается возврат каретки и перевод строки символов, то есть "\r\n"
     *
     * @param r         Http response запрос, для которого строка должна быть считана
     * @param data      Читаемая строка
     * @param remove_crlf Индикатор для удаления CR и LF. Значение по умолчанию — FALSE.
     */
    public static void read_line(resp r, Varchar2 data, Boolean remove_crlf) {
        ora_utl_http.read_line(r, data, remove_crlf);
    }

    /**
     * CR and LF are kept unless remove_crlf is given.
     */
    public static void read_line(resp r, Varchar2 data) {
        ora_utl_http.read_line(r, data, Boolean.FALSE);
    }

    public static void read_line(resp r) {
        // The Varchar2 holding "UTF-8" is passed as the output buffer, so any line read goes into
        // a fresh object that the caller cannot see; only the read position of the response
        // advances.
        ora_utl_http.read_line(r, new Varchar2("UTF-8"), Boolean.FALSE);
    }

    /**
     * функция, возвращающая количество cookies в репозитории cookie
     *
     * @param request_context Http credentials context, индекс, который идентифицирует контекст запроса http, которое само содержит все данные
     * @return Число cookies
     */
    public static Number get_cookie_count(Number request_context) {
        return ora_utl_http.get_cookie_count(request_context);
    }

    /**
     * A null context is passed, which selects the default cookie repository.
     */
    public static Number get_cookie_count() {
        return ora_utl_http.get_cookie_count(null);
    }

    /**
     * Функция возвращает количество постоянных подключений
     *
     * @return Количество постоянных подключений, открытых в настоящее время
     */
    public static Number get_persistent_conn_count() {
        return ora_utl_http.get_persistent_conn_count();
    }

    /**
     * Функция принудительно закрывает одно постоянное соединение
     *
     * @param conn Контейнер конфигурации соединения, которое необходимо закрыть.
     */
    public static void close_persistent_conn(connection conn) {
        ora_utl_http.close_persistent_conn(conn);
    }

    /**
     * функция принудительно закрывает нескольких постоянных соединений
     *
     * @param host Имя хоста, соединения которого нужно закрыть
     * @param port Номер порта, соединения которого нужно закрыть
     * @param proxy_host Имя хоста прокси-сервера, соединения которого необходимо закрыть
     * @param proxy_port Номер порта прокси-сервера, соединения которого нужно закрыть
     * @param ssl       Флаг безопасного соединения
     */
    public static void close_persistent_conns(Varchar2 host, Number port, Varchar2 proxy_host, Number proxy_port, Boolean ssl) {
        ora_utl_http.close_persistent_conns(host, port, proxy_host, proxy_port, ssl);
    }

    /**
     * Arguments left out are passed as null to the proxy.
     */
    public static void close_persistent_conns(Varchar2 host, Number port, Varchar2 proxy_host, Number proxy_port) {
        ora_utl_http.close_persistent_conns(host, port, proxy_host, proxy_port, null);
    }

    public static void close_persistent_conns(Varchar2 host, Number port, Varchar2 proxy_host) {
        ora_utl_http.close_persistent_conns(host, port, proxy_host, null, null);
    }

    public static void close_persistent_conns(Varchar2 host, Number port) {
        ora_utl_http.close_persistent_conns(host, port, null, null, null);
    }

    public static void close_persistent_conns(Varchar2 host) {
        ora_utl_http.close_persistent_conns(host, null, null, null, null);
    }

    public static void close_persistent_conns() {
        ora_utl_http.close_persistent_conns(null, null, null, null, null);
    }

    /**
     * функция возвращает sqlcode из сообщения об исключении
     *
     * @return Сообщение об ошибке sqlcode из сообщения исключения
     */
    public static Number get_detailed_sqlcode() {
        return ora_utl_http.get_detailed_sqlcode();
    }

    /**
     * функция возвращает sqlerrm из сообщения об исключении
     *
     * @return Сообщение об ошибке sqlerrm из сообщения об исключении
     */
    public static Varchar2 get_detailed_sqlerrm() {
        return ora_utl_http.get_detailed_sqlerrm();
    }

    /**
     * Функция получает Cookies хранилища cookie для данного контекста http запроса.
     *
     * @param cookies Таблица, содержащая все массив cookies получения, указанный request_context.
     * @param request_context индекс контекста Http запроса, для получения списка куков из соответствующего репозитория cookie.
     */
    public static void get_cookies(cookie_table cookies, Number request_context) {
        ora_utl_http.get_cookies(cookies, request_context);
    }

    /**
     * A null context is passed, which selects the default cookie repository.
     */
    public static void get_cookies(cookie_table cookies) {
        ora_utl_http.get_cookies(cookies, null);
    }

    /**
     * Функция добавляет cookies в репозиторий cookie для данного http запроса контекста.
     *
     * @param cookies Таблица содержащая все массив cookie будет добавлен.
     * @param request_context индекс контекста Http запроса, в которую добавляется куков в соответствующем репозитории cookie
     */
    public static void add_cookies(cookie_table cookies, Number request_context) {
        ora_utl_http.add_cookies(cookies, request_context);
    }

    /**
     * A null context is passed, which selects the default cookie repository.
     */
    public static void add_cookies(cookie_table cookies) {
        ora_utl_http.add_cookies(cookies, null);
    }

    /**
     * Функция удаляет все cookies в репозитории cookie для данного контекста http запроса.
     *
     * @param request_context Индекс контекста Http запроса, из которых cookies в соответствующем репозитории cookie  удаляются.
     */
    public static void clear_cookies(Number request_context) {
        ora_utl_http.clear_cookies(request_context);
    }

    /**
     * A null context is passed, which selects the default cookie repository.
     */
    public static void clear_cookies() {
        ora_utl_http.clear_cookies(null);
    }

    /**
     * Функция выполняет основной запрос http.
     *
     * @param url             URL ресурса, к которому будет сделан запрос
     * @param proxy           Сервер прокси
     * @param wallet_path     Путь кошелька, используемые для запросов в https ресурс.Значение по умолчанию — NULL.
     * @param wallet_password пароль кошелька, используемые для запросов в https ресурс.Значение по умолчанию — NULL.
     * @return Http ответ из указанного запроса.
     * @details Это основная функция для совершения запроса при http(s) и получение ответа в виде текста.
     */
    public static Varchar2 request(Varchar2 url, Varchar2 proxy, Varchar2 wallet_path, Varchar2 wallet_password) {
        return ora_utl_http.request(url, proxy, wallet_path, wallet_password);
    }

    public static Varchar2 request(Varchar2 url, Varchar2 proxy, Varchar2 wallet_path) {
        return ora_utl_http.request(url, proxy, wallet_path, null);
    }

    public static Varchar2 request(Varchar2 url, Varchar2 proxy) {
        return ora_utl_http.request(url, proxy, null, null);
    }

    /**
     * No proxy and no wallet are used.
     */
    public static Varchar2 request(Varchar2 url) {
        return ora_utl_http.request(url, null, null, null);
    }

    /**
     * Функция выполняет основной запрос http.
     *
     * @param url             URL ресурса, к которому будет сделан запрос
     * @param max_pieces      максимальное количество фрагментов текста которые будут возвращены. Значение по умолчанию — 32767.
     * @param proxy           Сервер прокси
     * @param wallet_path     Путь кошелька, используемые для запросов в https ресурс.Значение по умолчанию — NULL.
     * @param wallet_password пароль кошелька, используемые для запросов в https ресурс.Значение по умолчанию — NULL.
     * @return Таблица фрагментов ответа из указанного запроса.
     * @details это основная функция для совершения запроса при http(s) и получение ответа в виде текста.
     */
    public static standard.StringTable request_pieces(Varchar2 url, Number max_pieces, Varchar2 proxy, Varchar2 wallet_path, Varchar2 wallet_password) {
        return ora_utl_http.request_pieces(url, max_pieces, proxy, wallet_path, wallet_password);
    }

    public static standard.StringTable request_pieces(Varchar2 url, Number max_pieces, Varchar2 proxy, Varchar2 wallet_path) {
        return ora_utl_http.request_pieces(url, max_pieces, proxy, wallet_path, null);
    }

    public static standard.StringTable request_pieces(Varchar2 url, Number max_pieces, Varchar2 proxy) {
        return ora_utl_http.request_pieces(url, max_pieces, proxy, null, null);
    }

    public static standard.StringTable request_pieces(Varchar2 url, Number max_pieces) {
        return ora_utl_http.request_pieces(url, max_pieces, null, null, null);
    }

    /**
     * Without a limit at most 32767 pieces are requested.
     */
    public static standard.StringTable request_pieces(Varchar2 url) {
        return ora_utl_http.request_pieces(url, new Number(32767), null, null, null);
    }

    /**
     * функция, возвращающая постоянные подключения
     *
     * @param connections Таблица с ссылками на постоянные подключениями которое делается в настоящее время при вызове функции
     */
    public static void get_persistent_conns(connection_table connections) {
        ora_utl_http.get_persistent_conns(connections);
    }

    /**
     * Инициализация package
     */
    @Override
    public void initialize() {
    }
}
