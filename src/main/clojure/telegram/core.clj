(ns telegram.core
  (:require [clojure.data.json :as json])
  (:import (com.sun.net.httpserver HttpHandler HttpServer)
           (java.net InetSocketAddress)))

(defn- answer
  "The Bot API call that echoes an update's message text to its chat; nil when it has no text."
  [update]
  (when-let [text (get-in update ["message" "text"])]
    {"method" "sendMessage" "chat_id" (get-in update ["message" "chat" "id"]) "text" text}))

(defn -main
  "Starts the webhook back end on port (8080 when none is given); each update POSTed to it is
  answered in the response."
  [& [port]]
  (doto (HttpServer/create (InetSocketAddress. (Integer/parseInt (or port "8080"))) 0)
    (.createContext "/" (reify HttpHandler
                          (handle [_ exchange]
                            (let [reply (answer (json/read-str (slurp (.getRequestBody exchange))))
                                  body (.getBytes (if reply (json/write-str reply) "") "UTF-8")]
                              (.add (.getResponseHeaders exchange) "Content-Type" "application/json")
                              (.sendResponseHeaders exchange 200 (if reply (alength body) -1))
                              (with-open [out (.getResponseBody exchange)] (.write out body))))))
    (.start)))
