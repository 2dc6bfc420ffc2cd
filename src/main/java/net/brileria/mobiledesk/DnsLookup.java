package net.brileria.mobiledesk;

import android.util.Log;

import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Resolves A and SRV records through a JNDI DNS directory context that is pointed at the device's
 * IPv4 name servers.
 */
public class DnsLookup {
	private static DnsLookup istanza = null;
	private Hashtable _env = null; 
	
	/**
	 * Indirizzi IPv4 dei name server trovati
	 */
	private String[] _nameServers = null;
	private DirContext ictx; 
	static {
		// The single instance is built when the class loads; a NamingException here becomes a
		// RuntimeException, so class initialisation fails.
		try {
			istanza = new DnsLookup();
		} catch (NamingException e) {
			throw new RuntimeException(e);
		}
	}

	
	/*************
	 * costruttore privato
	 *************/
	private DnsLookup() throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		// Only the factory is set here; the provider URL listing the name servers is added later
		// by setNameServers.
		env.put("java.naming.factory.initial", "org.apache.harmony.jndi.provider.dns.DNSContextFactory"); 
		_env = env;
		ictx = new InitialDirContext(env);   
	}
	
	/**
	 * Ordina la lista passata per priorità (decrescente).
	 * Tutte le entry con la stessa priority_srv vengono inserite nella lista
	 * tenendo conto del weight: l'entry con weight più alto è più possibile che si trovi più
	 * in alto nella lista...
	 * @param lista
	 * @return
	 */
	private List<DnsEntrySRV> sortByPriorityAndWeight(List<DnsEntrySRV> lista) {
		//Ricopio tutto in un'altra lista, poichè sotto lavorerò con liste temporanee
		//e avrò bisogno di ritornare la lista stessa
		List<DnsEntrySRV> reallyFinalList = new ArrayList<DnsEntrySRV>();

		
		// r - l gives descending priority, so higher priority values come first here, unlike
		// sortaSRVRecords, which sorts ascending.
		Comparator<DnsEntrySRV> comparator = new Comparator<DnsEntrySRV>() {
			@Override
			public int compare(DnsEntrySRV l, DnsEntrySRV r) {
				//realizzate per ordinare in ordine decrescente
				return r.priority - l.priority;
			}
		};
		Collections.sort(lista, comparator);
				
		//faccio una lista di appoggio inizialmente vuota
		List<DnsEntrySRV> lista_temp = new ArrayList<DnsEntrySRV>();
		lista_temp.clear();
		
		// Entries that share a priority with a neighbour pile up in lista_temp. They reach the
		// result, ordered by weight, when the priority changes or the list ends.
		for (int i1 = 0; i1 < lista.size(); i1++) {
			if (!lista_temp.isEmpty() && lista_temp.get(0).priority != lista.get(i1).priority) {
				reallyFinalList.addAll(weight(lista_temp));
				lista_temp.clear();
			}
			//Se esiste un'elemento con stesso priority.... lo aggiungo alla
			//lista temporanea, altrimenti ordino per weight la lista temporanea
			if ( 
					((i1-1 >= 0) && lista.get(i1-1).priority == lista.get(i1).priority) ||
					((i1+1 < lista.size()) && lista.get(i1+1).priority == lista.get(i1).priority)
				) {
				lista_temp.add(lista.get(i1));
			} else {
				lista_temp = weight(lista_temp);	//Ordina lista_temp per weight
				reallyFinalList.addAll(lista_temp);		//aggiungo entries alla lista finale
				//azzero lista_temp e aggiungo lista[i] alla lista finale
				lista_temp.clear();
				reallyFinalList.add(lista.get(i1));
			}
		}
		reallyFinalList.addAll(weight(lista_temp));
		
		return reallyFinalList;
		
	}
	
	/**
	 * Debug: Funzione utile per fare un main...
	 * @param args
	 * @throws NamingException
	 */
	public static void _main(String[] args) throws NamingException {
		DnsEntrySRV[] records = new DnsEntrySRV[]{new DnsEntrySRV(10, 10, 9000, "tre"),
				  	     						  new DnsEntrySRV(10, 70, 9000, "uno"),
				  	     						  new DnsEntrySRV(10, 10, 9000, "qua"),
				  	     						  new DnsEntrySRV(10, 10, 9000, "due")};
		Map<String, Integer> map = new HashMap<String, Integer>();

		// Counts which target ends up first over 100000 shuffles. With weights 10,70,10,10 the
		// draw range is 0..100, so "uno" should lead in roughly 70 of every 101 runs.
		for (int i = 0; i < 100000; i++) {
			sortaSRVRecords(records);
			for (int i2 = 0; i2 < 1; i2++) {
				if (map.containsKey(records[i2].target)) {
					Integer val = map.get(records[i2].target); 
					val = val + 1;
					map.put(records[i2].target, val);
				} else {
					map.put(records[i2].target, 1);
				}
			}
		}
		for (Map.Entry<String, Integer> s: map.entrySet()) {
			String k = s.getKey();
			Integer v = s.getValue();
			System.out.printf("%s: %d\n", k, v);
		}
		
		return;
	}
	
	private void debugstodout(List<DnsEntrySRV> lista, String descrizione) {
		System.out.printf("--%s-------------------------------------\n", descrizione);
		for (DnsEntrySRV srv: lista) {
			System.out.printf("** %s **\n", srv.toString());
		}
		System.out.println("---------------------------------------------------");
		
	}
	
	/**
	 * Every call re-reads the system name servers and updates the context, so a network change is
	 * picked up. It throws RuntimeException when no IPv4 server is found.
	 */
	public static DnsLookup getInstance() {
		try {
			istanza.setNameServers();
		} catch (NamingException e) {
			throw new RuntimeException(e);
		} catch (RuntimeException e) {
			throw e;
		}
		return istanza; 
	}
	
	/**
	 * Return Name Servers
	 * 
	 * @return
	 */
	private String[] getNameServers() {
		ArrayList<String> result = new ArrayList<String>();
		Method SystemProperties_get = null;
		try {
			// android.os.SystemProperties is not in the public SDK, so it is reached by
			// reflection. Any failure is swallowed and yields an empty or partial list.
			Class SystemProperties = Class.forName("android.os.SystemProperties");
			SystemProperties_get = SystemProperties.getMethod("get", new Class[] { String.class });
			String[] netDnsProperties = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
			for (int i = 0; i < netDnsProperties.length; i++) {
				String propValue = (String)SystemProperties_get.invoke(null, netDnsProperties[i]);
				if (propValue != null && propValue.length() > 0) {
				    result.add(propValue);
				    MGlobal.writeLog("DNS Server " + (i+1) + " net.dns: " + propValue);
				}
			}
			// The active network's servers are used only when no net.dnsN property has a value.
			if (result.size() == 0) {
				// Se non ha trovato nulla coi net.dns, usa i DNS della rete attiva
				result = MGlobal.getActiveNetworkDnsServers();
			}
			
		} catch (Exception ignored) {
		}
		return result.toArray(new String[0]);
	}
	
	/**
	 * Ritorna un numero random da 0 a somma dei weight di from..to (inclusa)
	 * @param records
	 * @param from
	 * @param to
	 * @return
	 */
	private static int getRandomWeight(DnsEntrySRV[] records, int from, int to) {
		int random_weight = 0;
		Random _rand = new Random();
		
		int sum_of_rand_values = 0;
		for (int i = from; i <= to; i++) {
			sum_of_rand_values += records[i].weight;
		}
		// The +1 makes the draw range 0..sum inclusive and keeps nextInt's bound positive when
		// every weight is 0. For example, weights 10 and 70 give a value in 0..80.
		sum_of_rand_values = sum_of_rand_values + 1;
		random_weight = _rand.nextInt(sum_of_rand_values);
		return random_weight;
	}
	
	/**
	 * Setta i nameservers
	 * @throws NamingException 
	 */
	private void setNameServers() throws NamingException {
		int indexServer = 0;
		String[] nameServers = this.getNameServers();
		ArrayList<String> nameServersIPv4 = new ArrayList<String>();
		
		if (nameServers.length > 0) {
			//Teoricamente il DNS dovrebbe essere solo IPv4
			String serverAddressIpV4;
			for (indexServer = 0; indexServer < nameServers.length; indexServer++) {
				serverAddressIpV4 = nameServers[indexServer];
				boolean isIPv4 = true;
				try {
					// IPv6 servers and any value that getByName rejects are dropped. Only the IPv4
					// ones reach the provider URL.
					InetAddress ipAddr = InetAddress.getByName(serverAddressIpV4);
					if (ipAddr instanceof Inet6Address) {
						isIPv4 = false;
					}
					MGlobal.writeLog("DNS '" + serverAddressIpV4 + "' is IPv4? " + isIPv4 + " (hostAddress: '" + ipAddr.getHostAddress() + "')");
					if (isIPv4 == true) {
						//Aggiungo alla lista, altrimenti scarto DNS in quanto non IPv4
						nameServersIPv4.add(serverAddressIpV4);
					} else {
						MGlobal.writeLogAlways("DNS '" + serverAddressIpV4 + "' scartato in quanto non IPv4");
					}
				} catch (Exception e) {
					//Errori sul controllo IPv4: il DNS viene scartato
					MGlobal.writeLogAlways("Eccezione controllo IPv4 per DNS '" + serverAddressIpV4 + "'");
					MGlobal.writeLogAlways(e);
				}
				
			}
		}
		
		//aggiungo nameservers con ip sicuramente da protocollo IPv4 all'oggetto
		this._nameServers = nameServersIPv4.toArray(new String[0]);
		
		if (this._nameServers.length > 0) {
			String nameServerUrls = "";
			for (int i = 0; i < this._nameServers.length; i++) {
				String nameServer = this._nameServers[i];
				if (nameServerUrls.length() > 0) {
					nameServerUrls += " ";
				}
				nameServerUrls += "dns://" + nameServer;
			}
			MGlobal.writeLog("DNS Urls: '" + nameServerUrls + "'");
			// The provider URL is replaced on the live context, so later lookups use the current
			// servers.
			if (this.ictx != null) {
				//Se già esiste, aggiorna semplicemente l'environment...
				this.ictx.addToEnvironment("java.naming.provider.url", nameServerUrls);
			} else {
				//Metti la provider_url pronta per quando istanzio l'oggetto ictx...
				this._env.put("java.naming.provider.url", nameServerUrls);
				
				//Prima di annullare lo puoi chiudere..
				if (this.ictx != null) {
					this.ictx.close();
					this.ictx = null;
				}
				this.ictx = new InitialDirContext(this._env);
			}
		} else {
        	// With no IPv4 server, the context keeps its previous URL and the caller gets a
        	// RuntimeException.
        	String headerError = "Nessun DNS server trovato. ";
        	MGlobal.writeLogAlways(headerError);
			throw new RuntimeException(headerError);
		}
		
	}
	
	/**
	 * Ordina in base al weight gli elementi da from a to: per ogni posizione
	 * sceglie un elemento a caso con probabilità proporzionale al weight
	 * 
	 * @param records
	 * @param from
	 * @param to
	 */
	private static void sortSrvRecordPriorityByWeight(DnsEntrySRV[] records, int from, int to) {
		// Fills positions from..to one at a time. Each draw is among records i..to only, so a
		// record already placed is never moved again.
		for (int i = from; i <= to; i++) {
			swapSRVRecords(records, i, to, getRandomWeight(records, i, to));
		}
	}
	
	/**
	 * Sort to have a order. If two elements have the same priority_srv, then we should look
	 * at the weight to order them
	 * Riordina la priority impostando prima quella con value minore (che ha precedenza) e
	 * poi riordina i valori weight in base al random
	 * 
	 * @param records
	 */
	private static void sortaSRVRecords(DnsEntrySRV[] records) {

		java.util.Arrays.sort(records, new Comparator<DnsEntrySRV>() {
			public int compare(DnsEntrySRV left, DnsEntrySRV right) {
				return left.priority - right.priority;
			}
		});

		sortaSRVRecordsByWeight(records);
	}
	
	/**
	 * Riordina in base al weight ogni gruppo di records con la stessa priority
	 * 
	 * @param records
	 */
	private static void sortaSRVRecordsByWeight(DnsEntrySRV[] records) {
		// Records must already be sorted by priority. A run of equal priority is shuffled when the
		// priority changes, and the last run is shuffled after the loop. previousPriority starts
		// at -1 so the first record always opens a run. Priorities 1,1,2 give runs 0..1 and 2..2.
		int previousPriority = -1;
		
		int i = 0;
		int from = -1;
		int previousTo = -1;
		int to = -1;
		
		for (i = 0; i < records.length; i++) {
			to = previousTo + 1;
			if (records[i].priority != previousPriority) {
				if (-1 != previousTo) {
					sortSrvRecordPriorityByWeight(records, from, previousTo);
				}
				from = to;
				previousPriority = records[i].priority;
			}
			previousTo = to;
		}
		sortSrvRecordPriorityByWeight(records, from, to);
	}
	
	/**
	 * Cerca tra i record da from a to il primo la cui somma dei weight (da from all'indice)
	 * raggiunge rnd e lo scambia con l'elemento in posizione from.
	 * In questo modo i record con weight elevati hanno più probabilità di finire prima.
	 * 
	 * @param records
	 * @param from
	 * @param to
	 * @param rnd
	 */
	private static void swapSRVRecords(DnsEntrySRV[] records, int from, int to, int rnd) {
		// The first record whose running weight total reaches rnd is swapped into position from.
		// With weights 10,70 starting at from: rnd 0..10 picks the first record, 11..80 the
		// second.
		int ndx, somma_weight = 0;
		for (ndx = from; ndx <= to; ndx++) {
			somma_weight += records[ndx].weight;
			if ((somma_weight >= rnd)) {
				DnsEntrySRV a = records[from];
				records[from] = records[ndx];
				records[ndx] = a;
				break;
			}
		}
	}

	public enum DnsRecord {
		A, SRV
	}

	public static class DnsEntryA {
		public final String ip;

		private DnsEntryA(String ip) {
			this.ip = ip;
		}
	}

	public static class DnsEntrySRV {
		public final int priority;
		public final int weight;
		public final int port;
		public final String target;
		/**
		 * Running weight total written by weight() during each draw; shown by toString.
		 */
		private int sum;

		public DnsEntrySRV(int priority, int weight, int port, String target) {
			this.priority = priority;
			this.weight = weight;
			this.port = port;
			this.target = target;
		}

		@Override
		public String toString() {
			return String.format("priority: %d, weight: %d, port: %d, target: %s, sum: %d", priority, weight, port, target, sum);
		}
	}
	
	/**
	 * invece di swappare con i primi elementi della lista, le metto in una lista di appoggio
	 * scegliendole a caso in base al weight
	 */
	private List<DnsEntrySRV> weight(List<DnsEntrySRV> list2) {
		List<DnsEntrySRV> sList = new ArrayList<DnsEntrySRV>();
		
		//Sposta i records con weight 0 in cima alla lista
		List<DnsEntrySRV> list1 = new ArrayList<DnsEntrySRV>(list2.size());
		for (DnsEntrySRV entry : list2) {
			if (entry.weight == 0) {
				list1.add(0, entry);
			} else {
				list1.add(entry);
			}
		}
		
		
		// Each round moves one entry, picked with a chance tied to its weight, into sList. sList
		// ends with every input entry exactly once. The draw range is 0..totScore inclusive, so
		// entries that all have weight 0 are still handled.
		while (list1.size() > 0) {
			Random random = new Random();
			int totScore = 0;
			for (int i = 0; i < list1.size(); i++) {
				DnsEntrySRV e = list1.get(i);
				totScore += e.weight;
				e.sum = totScore;
			}
			int randomNum = random.nextInt(totScore + 1);
			int i;
			for (i = 0; i < list1.size(); i++) {
				DnsEntrySRV entry = list1.get(i);
				if (entry.sum >= randomNum) {
					list1.remove(i);
					sList.add(entry);
					break;
				}
			}
		}
		return sList;
	}

	public String getNameServerUrls() {
		String nameServerUrls = "";

		try {
			// Returns the provider URL currently set on the context; on failure, the stack trace
			// text is returned in its place.
			Hashtable env = this.ictx.getEnvironment();
			nameServerUrls = (String) env.get("java.naming.provider.url");
		} catch (Exception e) {
			nameServerUrls = Log.getStackTraceString(e);
		}
		
		return nameServerUrls;
	}
	
	public DnsEntryA[] lookupA(String name) throws NamingException {
		String type = DnsRecord.A.toString();
		Attributes attrs = ictx.getAttributes(name, new String[] { type });
		Attribute attribute = attrs.get(type);
		if (attribute == null) {
			return new DnsEntryA[0];
		}
		NamingEnumeration<String> servers = (NamingEnumeration<String>) attribute.getAll();
		DnsEntryA[] entries = new DnsEntryA[attribute.size()];
		// One DnsEntryA per address string, in the order the attribute yields them.
		for(int i = 0; servers.hasMore(); i++) {
			String ip = servers.next();
			entries[i] = new DnsEntryA(ip);
		}
		return entries;
	}

	public DnsEntrySRV[] lookupSRV(String name) throws NamingException {
		String type = DnsRecord.SRV.toString();
		Attributes attrs = ictx.getAttributes(name, new String[] { type });
		Attribute attribute = attrs.get(type);
		
		// Se esistono record SRV li elabora, altrimenti ritorna null
		if ((attribute != null) && (attribute.size() > 0)) {
			NamingEnumeration<String> servers = (NamingEnumeration<String>) attribute.getAll();
			DnsEntrySRV[] entries = new DnsEntrySRV[attribute.size()];
			for (int i = 0; servers.hasMore(); i++) {
				// Each value is parsed as "priority weight port target"; for example, "10 60 5060
				// x" gives priority 10, weight 60, port 5060.
				StringTokenizer st = new StringTokenizer(servers.next());
				int prio = Integer.parseInt(st.nextToken());
				int weight = Integer.parseInt(st.nextToken());
				int port = Integer.parseInt(st.nextToken());
				String target = st.nextToken();
				entries[i] = new DnsEntrySRV(prio, weight, port, target);
			}
			//Ordina per priorità e a parità di priorità per weight
			sortaSRVRecords(entries);
			return entries;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Runs mostly priority-45 entries, many with weight 0, through sortByPriorityAndWeight and prints the
	 * result.
	 */
	public void main(){
		List<DnsEntrySRV> srvs = new ArrayList<DnsEntrySRV>();
		srvs.add(new DnsEntrySRV(19, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(1, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(18, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(1900, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(0, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(55, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(2, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 40, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 10, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 5, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 5, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 2, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 2, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 1, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 40, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 10, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 5, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 5, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 2, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 2, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 1, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 0, 9000, "aaaaaaaa"));
		srvs.add(new DnsEntrySRV(45, 0, 9000, "aaaaaaaa"));

		List<DnsEntrySRV> reallyFinalList = DnsLookup.getInstance().sortByPriorityAndWeight(srvs);
		DnsLookup.getInstance().debugstodout(reallyFinalList, "lista finale");
		return;
	}

}
